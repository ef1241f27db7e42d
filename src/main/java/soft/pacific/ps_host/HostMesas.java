/*
 * Shows a map of restaurant tables for a chosen area, plus a waiting-list entry that cycles on
 * screen. onCreate reads the service URL and string from preferences and starts tareaAsynk, which
 * fills the area lists behind the long-press menu on the area icon. Picking an area sets
 * areaSelect and runs tareaAsynk2, which fetches that area's tables and rebuilds the grid inside
 * svmapa. Waiting entries are read once from the local Registro table into parallel lists stepped
 * by index. Two timers, first at 3 s and then every 15 s, advance the entry and refetch the
 * tables; every exit path cancels them.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostMesas extends Activity 
{

	ScrollView svmapa;
	LinearLayout descripcion;
	String id,codigo,perfil,nombre,personas,cuentas,horas,urlfinal,cadena,
	areasobtenidas,mesasobtenidas,areaSelect;
	NodeList items;
	Document areas,mesasareas;
	/**
	 * index is the position of the waiting entry on screen, shared by the timer task and the fwd
	 * and rew buttons; maxindex is the Registro row count.
	 */
	int index=0,i,j,minutos,segundos,horass,maxindex;
	TextView per,time,ord,nom,tvmesa;
	ImageView mesas;
	SQLiteDatabase db;
	Cursor c;
	ArrayAdapter<String> adaptador;
	Calendar calendario;
	TableLayout mapamesas,estados;
	TableRow filamapa;
	ComandasBD usdbh;
	/**
	 * arraycodigo and arrayareas are parallel: the area name at position i belongs to the code at
	 * i, and the context menu uses i as the item order.
	 */
	ArrayList<String>arrayareas=new ArrayList<String>();
	ArrayList<String>arraycodigo=new ArrayList<String>();
	/**
	 * These six lists hold one table's attributes at the same position, filled by tareaAsynk2 and
	 * read by position when building the grid.
	 */
	ArrayList<String>arraycodigomesa=new ArrayList<String>();
	ArrayList<String>arraycupo=new ArrayList<String>();
	ArrayList<String>arraydescripcion=new ArrayList<String>();
	ArrayList<String>arrayestado=new ArrayList<String>();
	ArrayList<Integer>arrayorden_mesa=new ArrayList<Integer>();
	ArrayList<String>arraymesa_adjunta=new ArrayList<String>();
	/**
	 * Parallel lists of waiting entries from Registro; arrayhora holds minutes waited, not the
	 * stored arrival.
	 */
	ArrayList<String>arrayorden=new ArrayList<String>();
	ArrayList<String>arraynombre=new ArrayList<String>();
	ArrayList<String>arraypersonas=new ArrayList<String>();
	ArrayList<String>arraycuenta=new ArrayList<String>();
	ArrayList<String>arrayhora=new ArrayList<String>();
	ArrayList<ImageView>arraybotones=new ArrayList<ImageView>();
	ArrayList<LinearLayout>arraylinear=new ArrayList<LinearLayout>();
	ArrayList<TextView>arraytv=new ArrayList<TextView>();
	Timer timer=new Timer();
	Timer timer2=new Timer();
	
	/**
	 * Timer tasks run on the timer's own thread, so the AsyncTask is started through
	 * runOnUiThread, where AsyncTask.execute must be called.
	 */
	TimerTask task=new TimerTask()
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	tareaAsynk2 tarea2=new tareaAsynk2();
					tarea2.execute();
			    }
			});
		}
	};
	
	TimerTask actualizaLista=new TimerTask()
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	// Steps on the UI thread, like fwd and rew, wrapping back to 0 after the last
			    	// entry. With no entries maxindex is 0, index stays 0, and the get calls below
			    	// throw, which is silently caught.
			    	if(index<maxindex-1)
			    	{
			    		index++;
			    	}
			    	else
			    	{
			    		index=0;
			    	}
			    	// After the step above index is 0 or higher, so this branch always runs.
			    	if(index>=0)
			    	{
			    		try
			    		{
			    			nom.setText(arraynombre.get(index));
			    			per.setText(arraypersonas.get(index));
			    			time.setText(arrayhora.get(index));
			    			ord.setText(arrayorden.get(index));
			    		}
			    		catch(Exception e)
			    		{
			    			
			    		}
			    	}
			    }
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host_mesas);
		TextView reservaciones=(TextView)findViewById(R.id.reservaciones);
		TextView eventos=(TextView)findViewById(R.id.eventos);
		TextView configuracion=(TextView)findViewById(R.id.configuracion);
		TextView fwd;
		TextView rew;
		nom=(TextView)findViewById(R.id.nombre);
		ord=(TextView)findViewById(R.id.orden);
		per=(TextView)findViewById(R.id.personas);
		time=(TextView)findViewById(R.id.tiempo);
		fwd=(TextView)findViewById(R.id.fwd);
		rew=(TextView)findViewById(R.id.rew);
		ImageView file=(ImageView)findViewById(R.id.file);
		ImageView area=(ImageView)findViewById(R.id.area);
		svmapa=(ScrollView)findViewById(R.id.scroll);
	    // The calendar is taken once, so every waiting time is measured against the moment the
	    // screen opened.
	    calendario = new GregorianCalendar();
		SharedPreferences config=getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		urlfinal=config.getString("URLWebServices", "Default");
		cadena=config.getString("Cadena", "Default");
		// The area fetch runs in the background; the context menu stays empty until its
		// onPostExecute fills the lists.
		tareaAsynk tarea=new tareaAsynk();
		tarea.execute();
		// Both tasks first run 3 s after creation and then every 15 s, on two separate Timer
		// threads.
		timer.scheduleAtFixedRate(actualizaLista,3000,15000);
		timer2.scheduleAtFixedRate(task,3000,15000);
		
		usdbh=new ComandasBD(this,"DBComanda",null,8);
		db=usdbh.getWritableDatabase();
		
		// A long press on the area icon opens the menu built in onCreateContextMenu; a short tap
		// only shows a hint.
		registerForContextMenu(area);
		
		area.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				toast("Pulsa prolongadamente para seleccionar un área").show();				
			}
		});
		
		Cursor r=db.rawQuery("SELECT Id, Nombre, Personas, Cuentas, Tiempo FROM Registro",null);
		maxindex=r.getCount();
		if(r.moveToFirst())
		{
			// The loop reuses the index field, so with rows it ends at maxindex. The first fwd
			// press or timer tick then wraps it to 0 and shows the first entry.
			for(index=0;index<maxindex;index++)
			{
				id=r.getString(0);
				nombre=r.getString(1);
				personas=r.getString(2);
				cuentas=r.getString(3);
				horas=r.getString(4);
				
				// Minutos de espera; si la llegada fue el día anterior se suma 1440
				int llegada=Integer.parseInt(horas);
				int salida=calendario.get(Calendar.HOUR_OF_DAY)*60+calendario.get(Calendar.MINUTE);
				int dif;
				
				// Minutes of the day are compared. Arrival at 1430 (23:50) with now at 10 gives
				// 10+1440-1430 = 20.
				if(llegada>salida)
				{
					dif=((salida+1440)-llegada);
				}
				else
				{
					dif=salida-llegada;
				}
				String diferencia=Integer.toString(dif);
				
				// Inserting at index, which equals the current size, appends, so list order
				// matches cursor order.
				arrayorden.add(index, id);
				arraynombre.add(index, nombre);
				arraypersonas.add(index, personas);
				arraycuenta.add(index, cuentas);
				arrayhora.add(index, diferencia);

				r.moveToNext();
			}
		}
		r.close();
		
		// Steps forward and wraps: with 3 entries, index 2 goes to 0. With none, get(0) throws and
		// the toast is shown.
		fwd.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View arg0) 
			{
				try
				{
					if(index<maxindex-1)
					{
						index++;
					}
					else
					{
						index=0;
					}
					nom.setText(arraynombre.get(index));
					per.setText(arraypersonas.get(index));
					time.setText(arrayhora.get(index));
					ord.setText(arrayorden.get(index));
				}
				catch(Exception e)
				{
					toast("No hay registros que mostrar").show();
				}
				
			}
		});
		
		// Steps back and wraps to the last entry. With no entries index becomes -1, get throws and
		// the toast is shown.
		rew.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View arg0) 
			{
				try
				{
					if(index>0)
					{
						index=index-1;
					}
					else
					{
						index=(maxindex-1);
					}
					nom.setText(arraynombre.get(index));
					per.setText(arraypersonas.get(index));
					time.setText(arrayhora.get(index));
					ord.setText(arrayorden.get(index));
				}
				catch(Exception e)
				{
					toast("No hay registros que mostrar").show();
				}
				
			}
		});
		
		file.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent lista=new Intent(HostMesas.this,ListadeEspera.class);
				startActivity(lista);
				finish();
				timer.cancel();
				timer.purge();
				timer2.cancel();
			}
		});
		
		// Only the last Usu row's codigo and perfil survive the loop. perfil 0 or 1 shows the
		// configuration entry.
		c=db.rawQuery("SELECT id, codigo, perfil FROM Usu", null);
		if(c.moveToFirst())
		{
			do
			{
				codigo=c.getString(1);
				perfil=c.getString(2);
			}while(c.moveToNext());
		}
		c.close();
		// The database is used only during onCreate and is closed here.
		db.close();
		if(perfil.equals("0")||perfil.equals("1"))
		{
			configuracion.setVisibility(View.VISIBLE);
		}
		else
		{
			configuracion.setVisibility(View.GONE);
		}
		
		adaptador=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,arrayareas);
		
		reservaciones.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent rese=new Intent(HostMesas.this,HostReservaciones.class);
				startActivity(rese);
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
				finish();
				timer.cancel();
				timer.purge();
				timer2.cancel();
				timer2.purge();
			}
		});
		
		eventos.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent cons=new Intent(HostMesas.this,HostEventos.class);
				startActivity(cons);
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
				finish();
				timer.cancel();
				timer.purge();
				timer2.cancel();
				timer2.purge();
			}
		});
		
		configuracion.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent conf=new Intent(HostMesas.this, HostConfiguracion.class);
				startActivity(conf);
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
				finish();
				timer.cancel();
				timer.purge();
				timer2.cancel();
				timer2.purge();
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Neither timer outlives the screen, whichever way it is left.
		timer.cancel();
		timer2.cancel();
	}
	
	/**
	 * Returns the toast without showing it; callers chain show().
	 */
	public Toast toast(String texto)
	{
		Toast efe=Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
		return efe;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.borrala, menu);
		return true;
	}

	/**
	 * The settings item returns to MainActivity, stopping the timers and closing this screen;
	 * other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean manejado=false;
		int id=item.getItemId();
		if (id == R.id.action_settings) 
		{
			Intent cerrar=new Intent(this, MainActivity.class);
			startActivity(cerrar);
			timer.cancel();
			timer.purge();
			timer2.cancel();
			finish();
			manejado=true;
		}
		else
		{
			manejado=super.onOptionsItemSelected(item);
		}
		return manejado;
	}
	
	/**
	 * Each area is added with its list position as the order and the icon's id as the item id, so
	 * the position is recoverable on selection.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Areas");
		for(int i=0;i<arrayareas.size();i++)
		{
			nombre=arrayareas.get(i);
			menu.add(0,v.getId(),i,nombre);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The order is the area's position: choosing the second area gives 1, and
		// arraycodigo.get(1) becomes areaSelect.
		int pos=item.getOrder();
		areaSelect=arraycodigo.get(pos);
		tareaAsynk2 tarea2=new tareaAsynk2();
		tarea2.execute();
		return true;
	}
	
	/**
	 * Fetches the tables of areaSelect and rebuilds the whole map. The network call runs in
	 * doInBackground, and parsing and views are built in onPostExecute on the UI thread.
	 */
	private class tareaAsynk2 extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params) 
		{	
			WSConexion mesas=new WSConexion();
			mesasobtenidas=mesas.Obtienemesas(areaSelect,urlfinal,cadena);
			// The result is always true, so onPostExecute always parses what the service returned.
			return true;
		}
		
		protected void onProgressUpdate(Integer... progreso) 
		{

		}
		
		@Override
		protected void onPreExecute() 
		{

		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if(result)
			{
				try
				{
					// A ScrollView holds a single child, so the old map is removed before the new
					// table is added at the end.
					svmapa.removeAllViews();
					MetodosDOM parsemesas=new MetodosDOM();
					mesasareas=parsemesas.xmlDOM(mesasobtenidas);
					Element root2=mesasareas.getDocumentElement();
					items=root2.getElementsByTagName("mesa");					

					for(int i=0; i<items.getLength(); i++)
					{
						Node item=items.item(i);
						NamedNodeMap attributes = item.getAttributes();
						// Attributes are taken by position, not by name, so code, description,
						// state, order, joined table and capacity must come in this order.
						Attr atricodigomesa = (Attr) attributes.item(0);
						Attr atridescripcion = (Attr) attributes.item(1);
						Attr atriestado = (Attr) attributes.item(2);
						Attr atriorden_mesa = (Attr) attributes.item(3);
						Attr atrimesa_adjunta = (Attr) attributes.item(4);
						Attr atricupo = (Attr) attributes.item(5);
						String codigomesa = atricodigomesa.getValue();
						String descripcion = atridescripcion.getValue();
						String estado = atriestado.getValue();
						String orden_mesa = atriorden_mesa.getValue();
						String mesa_adjunta = atrimesa_adjunta.getValue();
						String cupo = atricupo.getValue();
						// A non-numeric orden_mesa throws here; the catch below reports it as a
						// toast.
						int ordenmesa = Integer.parseInt(orden_mesa);
						
						arraycodigomesa.add(i, codigomesa);
						arraydescripcion.add(i, descripcion);
						arrayestado.add(i, estado);
						arrayorden_mesa.add(i, ordenmesa);
						arraymesa_adjunta.add(i, mesa_adjunta);
						arraycupo.add(i, cupo);
					}
					
					final int totalmesas=items.getLength();
					// Seven tables per row, plus one more row: 15 tables give 3 rows (7, 7, 1).
					// With 14 tables the third row is added but stays empty, because j starts at
					// 14 and breaks at once.
					int totalfilas=totalmesas/7;
					mapamesas=new TableLayout(getApplicationContext());
					int aux=0;
					
					for(i=0;i<totalfilas+1;i++)
					{
						filamapa=new TableRow(getApplicationContext());
						mapamesas.addView(filamapa);
						
						// j runs over the seven slots of this row and stops at the first slot past
						// the last table.
						for(j=aux;j<aux+7;j++)
						{
							mesas=new ImageView(getApplicationContext());
							descripcion=new LinearLayout(getApplicationContext());
							descripcion.setOrientation(LinearLayout.VERTICAL);
							// The view id is the table's position in the lists.
							mesas.setId(j);
							tvmesa=new TextView(getApplicationContext());
							if(j<totalmesas)
							{
								// Finals hold this table's values for the click listener, because
								// j has changed by the time it is clicked.
								final String estado_mesa=arrayestado.get(j);
								final String id=arraycodigomesa.get(j);
								final String cupo=arraycupo.get(j);
								
								// A tap opens AsignarMesa with the table's state, id and capacity;
								// the waiting-entry fields go out empty.
								mesas.setOnClickListener(new OnClickListener() 
								{		
									@Override
									public void onClick(View v) 
									{
										Intent asignar=new Intent(HostMesas.this, AsignarMesa.class);
										Bundle a=new Bundle();
										a.putString("estado", estado_mesa);
										a.putString("idmesa", id);
										a.putString("cupo", cupo);
										a.putString("id", "");
										a.putString("nombre", "");
										a.putString("personas", "");
										a.putString("horas", "");
										a.putString("cuenta", "");
										asignar.putExtras(a);
										// Stops both timers before leaving. A cancelled
										// Timer cannot be scheduled again.
										timer.cancel();
										timer.purge();
										timer2.cancel();
										finish();
										startActivity(asignar);
									}
								});

								// State 0 is empty, 1 occupied, 2 reserved and 3 joined. Another
								// value leaves the view without an image.
								if(estado_mesa.equals("0"))
								{
									mesas.setImageResource(R.drawable.mesa_vacia);
								}
								else if(estado_mesa.equals("1"))
								{
									mesas.setImageResource(R.drawable.mesa_ocupada);
								}
								else if(estado_mesa.equals("2"))
								{
									mesas.setImageResource(R.drawable.mesa_reservada);
									// For reserved tables this listener replaces the AsignarMesa
									// one, so a tap only shows a hint.
									mesas.setOnClickListener(new View.OnClickListener() 
									{
										@Override
										public void onClick(View arg0)
										{
											toast("Para ver esta reservacion dirígase a la pestaña ''Reservaciones''").show();
										}
									});
								}
								else if(estado_mesa.equals("3"))
								{
									mesas.setImageResource(R.drawable.mesas_juntas);
								}
								tvmesa.setText("Mesa "+id+" Cupo "+cupo);
								
								arraybotones.add(j, mesas);
								arraytv.add(j,tvmesa);
								arraylinear.add(j,descripcion);
								
								descripcion.setPadding(5, 2, 20, 0);
								// Each cell is a vertical layout with the table image above its
								// label.
								descripcion.addView(arraybotones.get(j));
								filamapa.addView(arraylinear.get(j));
								descripcion.addView(tvmesa);
								tvmesa.setTextColor(Color.parseColor("#000000"));
								filamapa.setPadding(0, 0, 0, 20);
							}
							else
							{
								break;
							}
						}
						aux=aux+7;
					}
					svmapa.addView(mapamesas);
				}
				catch (Exception e)
				{
					// Any parse or view error ends the rebuild and shows the exception text; the
					// cleared scroll view stays empty.
					toast("Ha ocurrido un error"+e.toString()).show();
				}		
			}
		}	
	}
	
	/**
	 * Fetches the area list once from the service and fills arraycodigo and arrayareas for the
	 * context menu.
	 */
	private class tareaAsynk extends AsyncTask<Void, Integer, Boolean>
	{	
		@Override
		protected Boolean doInBackground(Void... params) 
		{	
			WSConexion areas=new WSConexion();
			areasobtenidas=areas.ObtieneAreas(urlfinal, cadena);
			return true;
		}
		
		protected void onProgressUpdate(Integer... progreso) 
		{
			
		}
		
		@Override
		protected void onPreExecute() 
		{
			
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result)
			{
				try
				{
					MetodosDOM parseareas=new MetodosDOM();
					areas=parseareas.xmlDOM(areasobtenidas);
					Element root=areas.getDocumentElement();
					// Areas come back as perfil elements, with the code at attribute 0 and the
					// display name at attribute 1.
					items=root.getElementsByTagName("perfil");
					
					for(int i=0; i<items.getLength(); i++)
					{
						Node item=items.item(i);
						NamedNodeMap attributes = item.getAttributes();
						Attr atricodigo = (Attr) attributes.item(0);
						Attr atriperfil = (Attr) attributes.item(1);
						
						// These writes reuse the codigo and perfil fields set from Usu in
						// onCreate. After loading they hold the last area's values.
						codigo = atricodigo.getValue();
						perfil = atriperfil.getValue();
						
						arraycodigo.add(i, codigo);
						arrayareas.add(i, perfil);
					}
				}
				catch (Exception e)
				{
					toast("Ha ocurrido un error"+e.toString()).show();
				}
			}
		}	
	}
}
