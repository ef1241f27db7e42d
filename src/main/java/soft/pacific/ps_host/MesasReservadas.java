/*
 * Lists the reservations stored in the local Reservacion table as a table, with a header row and
 * one row per reservation showing area, table, name and people. All thirteen columns of each
 * reservation are kept in parallel lists at the row's index. A tap on a row can then pass the full
 * reservation to MostrarReservacion and close this screen. The cursor and database are closed at
 * the end of onCreate; the click handlers read only the lists.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MesasReservadas extends Activity {

	ComandasBD registro;
	SQLiteDatabase db;
	
	String idCliente;
	String Nombre;
	String Telefono;
	String fecha;
	String Hora;
	String idEvento;
	String Personas;
	String Motivo;
	String obs;
	String idMesa;
	String cupo;
	String nomarea;
	String nomevento;

	/**
	 * Parallel lists: position i of each holds one column of the i-th cursor row, matching the id
	 * given to that row's TableRow.
	 */
	ArrayList<String> arrayidcliente = new ArrayList<String>();
	ArrayList<String> arraynombre = new ArrayList<String>();
	ArrayList<String> arraytelefono = new ArrayList<String>();
	ArrayList<String> arrayfecha = new ArrayList<String>();
	ArrayList<String> arrayhora = new ArrayList<String>();
	ArrayList<String> arrayidevento = new ArrayList<String>();
	ArrayList<String> arraypersonas = new ArrayList<String>();
	ArrayList<String> arraymotivo = new ArrayList<String>();
	ArrayList<String> arrayobs = new ArrayList<String>();
	ArrayList<String> arrayidmesa = new ArrayList<String>();
	ArrayList<String> arraycupo = new ArrayList<String>();
	ArrayList<String> arrayarea = new ArrayList<String>();
	ArrayList<String> arraynomevento = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mesas_reservadas);
		
		final TableLayout tablapadre = (TableLayout)findViewById(R.id.tablapadre);
		
		// Uses the same database name and version as MainActivity; it is closed again at the end
		// of onCreate.
		registro = new ComandasBD(this, "DBComanda", null, 8);
        db= registro.getWritableDatabase();
		
		// The column order here fixes the getString indexes 0 to 12 below, so adding or moving a
		// column shifts every index.
		Cursor c = db.rawQuery("SELECT IdCliente, Nombre, Telefono, fecha, Hora, idEvento, Personas, Motivo, obs, idMesa, cupo, area, Evento FROM Reservacion", null);
		int numrows = c.getCount();

		// The header row with fixed labels is added before any data rows, so it stays on top.
		TableRow fila0 = new TableRow(getApplicationContext());
		tablapadre.addView(fila0);

		TextView tvarea = new TextView(getApplicationContext());
		TextView tvmesa = new TextView(getApplicationContext());
		TextView tvnombre = new TextView(getApplicationContext());
		TextView tvpersonas = new TextView(getApplicationContext());

		tvarea.setText("Area");
		tvarea.setTextSize(20);
		tvarea.setTextColor(Color.parseColor("#000000"));
		tvarea.setPadding(0, 0, 10, 10);
		tvarea.setGravity(Gravity.CENTER);
		fila0.addView(tvarea);

		tvmesa.setText("Mesa");
		tvmesa.setTextSize(20);
		tvmesa.setTextColor(Color.parseColor("#000000"));
		tvmesa.setPadding(0, 0, 10, 10);
		tvmesa.setGravity(Gravity.CENTER);
		fila0.addView(tvmesa);

		tvnombre.setText("Nombre");
		tvnombre.setTextSize(20);
		tvnombre.setTextColor(Color.parseColor("#000000"));
		tvnombre.setPadding(0, 0, 10, 10);
		tvnombre.setGravity(Gravity.CENTER);
		fila0.addView(tvnombre);

		tvpersonas.setText("Personas");
		tvpersonas.setTextSize(20);
		tvpersonas.setTextColor(Color.parseColor("#000000"));
		tvpersonas.setPadding(0, 0, 10, 10);
		tvpersonas.setGravity(Gravity.CENTER);
		fila0.addView(tvpersonas);
		
		// With no rows moveToFirst is false and only the header is shown; otherwise the loop runs
		// numrows times and advances the cursor once per pass.
		if(c.moveToFirst()){

			for(int i =0; i<numrows; i++)
			{
				final TableRow fila = new TableRow(this);
				// The row id is its index i, which the click handler uses to read the lists; with
				// three reservations the rows get ids 0, 1 and 2, and tapping the second reads
				// index 1.
				fila.setId(i);
				tablapadre.addView(fila);
				
				// The column values also land in the instance fields, which end up holding the
				// last row's values.
				this.idCliente=c.getString(0);
				this.Nombre=c.getString(1);
				this.Telefono=c.getString(2);
				this.fecha=c.getString(3);
				this.Hora=c.getString(4);
				this.idEvento=c.getString(5);
				this.Personas=c.getString(6);
				this.Motivo=c.getString(7);
				this.obs= c.getString(8);
				this.idMesa=c.getString(9);
				this.cupo=c.getString(10);
				this.nomarea=c.getString(11);
				this.nomevento=c.getString(12);

				arrayidcliente.add(i, idCliente);
				arraynombre.add(i, Nombre);
				arraytelefono.add(i, Telefono);
				arrayfecha.add(i, fecha);
				arrayhora.add(i, Hora);
				arrayidevento.add(i, idEvento);
				arraypersonas.add(i, Personas);
				arraymotivo.add(i, Motivo);
				arrayobs.add(i, obs);
				arrayidmesa.add(i, idMesa);
				arraycupo.add(i, cupo);
				arrayarea.add(i, nomarea);
				arraynomevento.add(i, nomevento);
				
				TextView area = new TextView(getApplicationContext());
				TextView mesa = new TextView(getApplicationContext());
				TextView nombre = new TextView(getApplicationContext());
				TextView personas = new TextView(getApplicationContext());
				
				area.setText(nomarea);
				area.setTextColor(Color.parseColor("#000000"));
				area.setPadding(0, 0, 10, 10);
				area.setGravity(Gravity.CENTER);
				fila.addView(area);

				mesa.setText(arrayidmesa.get(i));
				mesa.setTextColor(Color.parseColor("#000000"));
				mesa.setPadding(0, 0, 10, 10);
				mesa.setGravity(Gravity.CENTER);
				fila.addView(mesa);

				nombre.setText(arraynombre.get(i));
				nombre.setTextColor(Color.parseColor("#000000"));
				nombre.setPadding(0, 0, 10, 10);
				nombre.setGravity(Gravity.CENTER);
				fila.addView(nombre);

				personas.setText(arraypersonas.get(i));
				personas.setTextColor(Color.parseColor("#000000"));
				// The last column gets no right padding, unlike the other three.
				personas.setPadding(0, 0, 0, 10);
				personas.setGravity(Gravity.CENTER);
				fila.addView(personas);
									
				// The cursor is advanced only after the row is filled; the loop count, not this
				// call's return value, ends the loop.
				c.moveToNext();		
				
				fila.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{	
						// MostrarReservacion receives these keys; cupo is sent as "cupomax", the
						// area column as "area" and the Evento column as "nombreev", plus habilita
						// set to 1.
						Intent muestrarres = new Intent(MesasReservadas.this, MostrarReservacion.class);
						
						int index=fila.getId();
						
							muestrarres.putExtra("idcliente", arrayidcliente.get(index));
							muestrarres.putExtra("nombre", arraynombre.get(index));
							muestrarres.putExtra("telefono", arraytelefono.get(index));
							muestrarres.putExtra("fecha", arrayfecha.get(index));
							muestrarres.putExtra("hora", arrayhora.get(index));
							muestrarres.putExtra("idevento", arrayidevento.get(index));
							muestrarres.putExtra("personas", arraypersonas.get(index));
							muestrarres.putExtra("motivo", arraymotivo.get(index));
							muestrarres.putExtra("obs", arrayobs.get(index));
							muestrarres.putExtra("idmesa", arrayidmesa.get(index));
							muestrarres.putExtra("cupomax", arraycupo.get(index));
							muestrarres.putExtra("area", arrayarea.get(index));
							muestrarres.putExtra("nombreev", arraynomevento.get(index));
					        muestrarres.putExtra("habilita", 1);
						
						startActivity(muestrarres);
						
						// Finishing removes this list from the back stack, so Back from
						// MostrarReservacion does not return here.
						finish();
					}	
				});
			}		
		}
		// Closed once the rows are built; the click handlers use the lists, not the cursor or the
		// database.
		c.close();
		db.close();
	}
	
/**
 * Builds a long-duration toast on the application context.
 */
public Toast toast(String texto)
{
	// Callers must call show().
	Toast efe = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
	return efe;
}

}
