/*
 * Shows a reservation screen for one date, with an event spinner, an area spinner and a grid of
 * table icons. Four AsyncTask subclasses call WSConexion off the UI thread, then parse the
 * returned XML with MetodosDOM in onPostExecute: tareaAsynk2 loads areas, tareaAsynk loads the
 * day's events, tareaAsynk3 draws the tables of the selected area, and tareaAsynk4 marks reserved
 * tables. The tasks share state through fields: webfecha (the date as yyyyMMdd), areaSelect, idev
 * and the parallel per-table lists that tareaAsynk3 fills and tareaAsynk4 reads. Changing the
 * area, the event or the date reruns the map and reservation tasks.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Activity that holds the reservation map; its fields are written by the background tasks'
 * onPostExecute and read by click listeners at click time.
 */
public class HostReservaciones extends Activity {
	SQLiteDatabase db;
	Cursor c;
	ComandasBD usdbh;
	TextView tvmesa, tvfecha;
	Spinner combo;
	ArrayAdapter<String> adaptador, adaptador2;
	/**
	 * urlfinal and cadena come from the "Configuracion" preferences and go to every WSConexion
	 * call; idev starts empty so a reservation query before any event is chosen sends an empty
	 * event id.
	 */
	String codigo, perfil, lista, mesasobtenidas, idev = "",
			nombreev, cadena, urlfinal, cupo, areasobtenidas, areaSelect,
			webfecha, mesasreservadas;
	/**
	 * Event names and ids are parallel lists: index k of one matches index k of the other.
	 */
	ArrayList<String> arraynombresev = new ArrayList<String>();
	ArrayList<String> arraycupo = new ArrayList<String>();
	ArrayList<String> arrayeventoid = new ArrayList<String>();
	ArrayList<String> arrayareas = new ArrayList<String>();
	/**
	 * arraycodigo holds area codes at the same positions as the names in arrayareas, so a spinner
	 * position maps straight to a code.
	 */
	ArrayList<String> arraycodigo = new ArrayList<String>();
	/**
	 * Per-table parallel lists, all indexed by the table's position in the last tareaAsynk3
	 * response; tareaAsynk4 relies on this to find a table's icon and cupo.
	 */
	ArrayList<String> arraycodigomesa = new ArrayList<String>();
	ArrayList<String> arraydescripcion = new ArrayList<String>();
	ArrayList<String> arrayestado = new ArrayList<String>();
	ArrayList<Integer> arrayorden_mesa = new ArrayList<Integer>();
	ArrayList<String> arraymesa_adjunta = new ArrayList<String>();
	ArrayList<ImageView> arraybotones = new ArrayList<ImageView>();
	ArrayList<LinearLayout> arraylinear = new ArrayList<LinearLayout>();
	ArrayList<TextView> arraytv = new ArrayList<TextView>();
	Spinner speventos;
	Document areas, mesasareas, listaev;
	NodeList items, items4;
	TableLayout mapamesas;
	TableRow filamapa;
	ScrollView svmapa;
	ImageView mesas;
	LinearLayout descripcion;
	/**
	 * i and j are fields because the map-building loops in tareaAsynk3 use them as counters.
	 */
	int i, j, idmesa;
	// fecha
	Calendar calendario;
	int mYear, mMonth, mDay;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host_reservaciones);
		TextView mesas = (TextView) findViewById(R.id.mesas),
				eventos = (TextView) findViewById(R.id.eventos),
				configuracion = (TextView) findViewById(R.id.configuracion);
		tvfecha = (TextView) findViewById(R.id.tvfecha);
		speventos = (Spinner) findViewById(R.id.speventos);
		combo = (Spinner) findViewById(R.id.combo);
		svmapa = (ScrollView) findViewById(R.id.svmapa);
		ImageView file2 = (ImageView) findViewById(R.id.file2);
		calendario = new GregorianCalendar();

		SharedPreferences configPreference = getSharedPreferences(
				"Configuracion", Context.MODE_PRIVATE);
		// "Default" is returned when the key was never saved.
		urlfinal = configPreference.getString("URLWebServices", "Default");
		cadena = configPreference.getString("Cadena", "Default");

		// Get the current date
		mYear = calendario.get(Calendar.YEAR);
		mMonth = calendario.get(Calendar.MONTH);
		mDay = calendario.get(Calendar.DAY_OF_MONTH);
		
		file2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent listareservaciones = new Intent(HostReservaciones.this,
						MesasReservadas.class);
				startActivity(listareservaciones);
				
			}
		});

		// Loads the areas; setting the area adapter later fires the combo listener, which starts
		// the first map load.
		tareaAsynk2 tarea2 = new tareaAsynk2();
		tarea2.execute();

		tareaAsynk4 tarea4 = new tareaAsynk4();
		tarea4.execute();

		adaptador2 = new ArrayAdapter<String>(HostReservaciones.this,
				android.R.layout.simple_spinner_item, arrayareas);
		combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int pos = combo.getSelectedItemPosition();
				// The selected position indexes arraycodigo, so the area code, not its name, is
				// sent to the server.
				areaSelect = arraycodigo.get(pos);

				tareaAsynk3 tarea3 = new tareaAsynk3();
				tarea3.execute();
				
				tareaAsynk4 tarea4 = new tareaAsynk4();
				tarea4.execute();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		tvfecha.setText(fechabd());
		String ArrayfechaBD[];
		// fechabd gives dd/MM/yyyy; after the split, dia takes the year part and anio the day
		// part, so webfecha becomes yyyyMMdd, the form the reservation web calls receive.
		webfecha = tvfecha.getText().toString();
		String dia = "", mes = "", anio = "";
		ArrayfechaBD = webfecha.split("/");
		for (int i = 0; i < ArrayfechaBD.length; i++) {
			dia = ArrayfechaBD[2];
			mes = ArrayfechaBD[1];
			anio = ArrayfechaBD[0];
		}
		webfecha = dia + mes + anio;

		// Loads the events for webfecha; it runs after webfecha is set above.
		tareaAsynk tarea = new tareaAsynk();
		tarea.execute();

		// CARGAR EVENTOS
		adaptador = new ArrayAdapter<String>(HostReservaciones.this,
				android.R.layout.simple_spinner_item, arraynombresev);

		// Opens the local DBComanda database, schema version 8, to read the signed-in user.
		usdbh = new ComandasBD(this, "DBComanda", null, 8);
		db = usdbh.getWritableDatabase();
		c = db.rawQuery("SELECT id, codigo, perfil FROM Usu", null);
		if (c.moveToFirst()) {
			// Each row overwrites codigo and perfil, so the last row of Usu wins.
			do {
				codigo = c.getString(1);
				perfil = c.getString(2);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		// Only profiles "0" and "1" see the configuration option.
		if (perfil.equals("0") || perfil.equals("1")) {
			configuracion.setVisibility(View.VISIBLE);
		} else {
			configuracion.setVisibility(View.GONE);
		}

		tvfecha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the date picker built in onCreateDialog.
				showDialog(DATE_DIALOG_ID);

			}
		});

		mesas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent con = new Intent(HostReservaciones.this, HostMesas.class);
				startActivity(con);
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
				// finish() takes this screen off the back stack, so back does not return here.
				finish();

			}
		});

		configuracion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent a = new Intent(HostReservaciones.this,
						HostConfiguracion.class);
				startActivity(a);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				finish();

			}
		});

		eventos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent a = new Intent(HostReservaciones.this, HostEventos.class);
				startActivity(a);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				finish();

			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// The picker starts on the day read in onCreate from the current date.
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		return null;
	}

	public DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// mMonth holds the day and mDay the 1-based month, so the text reads dd/MM/yyyy
			mYear = year;
			mDay = monthOfYear + 1;
			mMonth = dayOfMonth;
			if (mMonth < 10 && mDay < 10) {
				tvfecha.setText(new StringBuilder()
						.append("0").append(mMonth).append("/").append("0")
						.append(mDay).append("/").append(mYear));
			} else if (mMonth < 10 && mDay >= 10) {
				tvfecha.setText(new StringBuilder()
						.append("0").append(mMonth).append("/").append(mDay)
						.append("/").append(mYear));

			} else if (mMonth >= 10 && mDay < 10) {
				tvfecha.setText(new StringBuilder()
						.append(mMonth).append("/").append("0").append(mDay)
						.append("/").append(mYear));

			} else if (mMonth >= 10 && mDay >= 10) {
				tvfecha.setText(new StringBuilder()
						.append(mMonth).append("/").append(mDay).append("/")
						.append(mYear));

			}
		
			// Same split as in onCreate: the day-first text becomes yyyyMMdd in webfecha.
			webfecha = tvfecha.getText().toString();
			String ArrayfechaBD[];
			String dia = "", mes = "", anio = "";
			ArrayfechaBD = webfecha.split("/");
			for (int i = 0; i < ArrayfechaBD.length; i++) {
				dia = ArrayfechaBD[2];
				mes = ArrayfechaBD[1];
				anio = ArrayfechaBD[0];
			}
			webfecha = dia + mes + anio;

			// A new date reloads events, the table map and the reservations for that date.
			tareaAsynk tarea = new tareaAsynk();
			tarea.execute();

			tareaAsynk3 tarea3 = new tareaAsynk3();
			tarea3.execute();
			
			tareaAsynk4 tarea4 = new tareaAsynk4();
			tarea4.execute();

			// The new adapter wraps the same arraynombresev list; tareaAsynk's onPostExecute
			// attaches whatever adapter this field holds when it runs.
			adaptador = new ArrayAdapter<String>(getApplicationContext(),
					android.R.layout.simple_spinner_item, arraynombresev);

		
		}
	};
	/**
	 * Returns today's date as dd/MM/yyyy in the default locale; the reservation match in
	 * tareaAsynk4 compares against text in this form.
	 */
	private String fechabd() {

		Calendar cal = new GregorianCalendar();
		// Obtenemos la fecha
		Date date = cal.getTime();
		// Damos formato a la fecha
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		// Creamos un String con el formato
		String formatteDate = df.format(date);
		return formatteDate;
	}

	/**
	 * Builds a long toast on the application context without showing it; callers must call show().
	 */
	public Toast toast(String texto) {
		Toast efe = Toast.makeText(getApplicationContext(), texto,
				Toast.LENGTH_LONG);
		return efe;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.host_configuracion, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings menu entry opens BuscaReservacion instead of a settings screen.
		if (id == R.id.action_settings) {
			Intent buscar = new Intent(HostReservaciones.this, BuscaReservacion.class);
			startActivity(buscar);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the events for webfecha and fills the event spinner.
	 */
	private class tareaAsynk extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// The response is kept in the field lista; doInBackground always returns true, so a
			// bad response shows up as a parse exception caught in onPostExecute.
			WSConexion listaeventosreservacion = new WSConexion();
			lista = listaeventosreservacion.listaEventosReservacion(webfecha,
					urlfinal, cadena);
			return true;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// Both lists are cleared before refilling, so add(i, ...) on an empty list
					// simply appends in order.
					arrayeventoid.clear();

					MetodosDOM parseeventos = new MetodosDOM();
					listaev = parseeventos.xmlDOM(lista);
					// Creamos el Contenedor, obteniendo el elemento raiz
					Element root = listaev.getDocumentElement();
					items = root.getElementsByTagName("Evento");
					arraynombresev.clear();
					for (int i = 0; i < items.getLength(); i++) {
						NamedNodeMap attributes = items.item(i)
								.getAttributes();
						// Attributes are read by position: index 0 is the event id and index 1 its
						// name.
						Attr idev = (Attr) attributes.item(0);
						Attr nombre = (Attr) attributes.item(1);

						String nombreev = nombre.getValue(), idevento = idev
								.getValue();
						arrayeventoid.add(i, idevento);
						arraynombresev.add(i, nombreev);
					

					}
					adaptador.setDropDownViewResource(android.R.layout.simple_list_item_1);
					// Setting the adapter selects the first event, which runs the listener below
					// and loads that event's map and reservations.
					speventos.setAdapter(adaptador);
					speventos
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {
									nombreev = speventos.getSelectedItem()
											.toString();
									// indexOf returns the first match, so two events with the same
									// name both resolve to the first one's id.
									int index = arraynombresev
											.indexOf(nombreev);
									idev = arrayeventoid.get(index);
									// The map is redrawn first, so the previous event's marks go.
									tareaAsynk3 tarea3 = new tareaAsynk3();
									tarea3.execute();
									tareaAsynk4 tarea4 = new tareaAsynk4();
									tarea4.execute();
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {
									idev = "";

								}
							});
					// With no events the spinner is hidden and idev is emptied, so later
					// reservation queries carry no event.
					if (arraynombresev.size() == 0) {
						speventos.setVisibility(View.GONE);
						idev = "";
					} else {
						speventos.setVisibility(View.VISIBLE);
					}

				} catch (Exception ex) {
					toast("Ha ocurrido un error" + ex.toString()).show();
				}

			}
		}

	}

	/**
	 * Fetches the area list once and fills the area spinner.
	 */
	private class tareaAsynk2 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			WSConexion areas = new WSConexion();
			areasobtenidas = areas.ObtieneAreas(urlfinal, cadena);
			return true;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					MetodosDOM parseareas = new MetodosDOM();
					areas = parseareas.xmlDOM(areasobtenidas);
					// Creo el elemento Contenedor, el elemento raiz o padre de
					// todos
					Element root = areas.getDocumentElement();
					// Obtenemos una coleccion de nodos de tipo <perfil>
					items = root.getElementsByTagName("perfil");
					// The area lists are not cleared; this task runs only from onCreate, so they
					// are filled once.
					for (int i = 0; i < items.getLength(); i++) {
						NamedNodeMap attributes = items.item(i)
								.getAttributes();
						// Attribute 0 is the area code and attribute 1 its name; both also
						// overwrite the codigo and perfil fields.
						Attr atricodigo = (Attr) attributes.item(0);
						Attr atriperfil = (Attr) attributes.item(1);
						codigo = atricodigo.getValue();
						perfil = atriperfil.getValue();
						arraycodigo.add(i, codigo);
						arrayareas.add(i, perfil);

						// Estamos llenando el SPINNER con los datos que existen
						// en el
						// arreglo
						adaptador2
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						// The adapter is set again on each pass through the loop.
						combo.setAdapter(adaptador2);
					}

				} catch (Exception ex) {
					toast("Ha ocurrido un error" + ex.toString()).show();
				}
			}
		}

	}

	/**
	 * Fetches the tables of areaSelect and rebuilds the map as rows of icons.
	 */
	private class tareaAsynk3 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			WSConexion mesas = new WSConexion();
			// areaSelect is set by the combo listener before this task is started.
			mesasobtenidas = mesas.Obtienemesas(areaSelect, urlfinal, cadena);
			return true;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// A ScrollView holds only one child, so the previous map and its lists are
					// emptied before a new TableLayout is added.
					svmapa.removeAllViews();
					arraycodigomesa.clear();
					arraydescripcion.clear();
					arrayestado.clear();
					arrayorden_mesa.clear();
					arraymesa_adjunta.clear();
					arraycupo.clear();
					arraybotones.clear();
					arraylinear.clear();
					arraytv.clear();
					MetodosDOM parsemesas = new MetodosDOM();
					mesasareas = parsemesas.xmlDOM(mesasobtenidas);
					// Creo el elemento Contenedor, el elemento raiz o padre de
					// todos
					Element root2 = mesasareas.getDocumentElement();
					// Obtenemos una coleccion de nodos de tipo <mesa>
					items = root2.getElementsByTagName("mesa");
					// Attributes by position: code, description, state, order, attached table,
					// cupo. A non-numeric order makes parseInt throw; the catch shows a toast and
					// the cleared map stays empty.
					for (int i = 0; i < items.getLength(); i++) {
						NamedNodeMap attributes = items.item(i)
								.getAttributes();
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
						int ordenmesa = Integer.parseInt(orden_mesa);
						arraycodigomesa.add(i, codigomesa);
						arraydescripcion.add(i, descripcion);
						arrayestado.add(i, estado);
						arrayorden_mesa.add(i, ordenmesa);
						arraymesa_adjunta.add(i, mesa_adjunta);
						arraycupo.add(i, cupo);
					}

					int totalmesas = items.getLength();
					// The loop below makes totalfilas + 1 rows. For example, 15 tables give 2 + 1
					// = 3 rows (7, 7, 1), 14 tables also give 3 rows with the last one empty, and
					// 0 tables give one empty row.
					int totalfilas = totalmesas / 7;
					mapamesas = new TableLayout(getApplicationContext());
					int aux = 0;
					// 7 mesas por fila
					for (i = 0; i < totalfilas + 1; i++) {
						filamapa = new TableRow(getApplicationContext());
						mapamesas.addView(filamapa);
						for (j = aux; j < aux + 7 && j < totalmesas; j++) {
							mesas = new ImageView(getApplicationContext());
							String estado_mesa = arrayestado.get(j);
							descripcion = new LinearLayout(
									getApplicationContext());
							descripcion.setOrientation(LinearLayout.VERTICAL);
							String idmesa = arraycodigomesa.get(j);
							tvmesa = new TextView(getApplicationContext());
							cupo = arraycupo.get(j);
							// cupito is captured per table for the listener, while the field cupo
							// is overwritten on each pass.
							final String cupito = arraycupo.get(j);

							// Default click opens MostrarReservacion for a free booking (habilita
							// 0); idev and nombreev are read when clicked, so they hold the event
							// selected at that moment.
							mesas.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent asignar = new Intent(
											HostReservaciones.this, MostrarReservacion.class);
									asignar.putExtra("idmesa", idmesa);
									asignar.putExtra("idevento", idev);
									asignar.putExtra("nombreev", nombreev);
									asignar.putExtra("cupomax", cupito);
									asignar.putExtra("area",
											combo.getSelectedItem().toString());
									asignar.putExtra("fecha",tvfecha.getText().toString());
									asignar.putExtra("habilita", 0);
									startActivity(asignar);

								}
							});

							// State "0" free, "1" occupied, "2" reserved, "3" joined tables; any
							// other value leaves the icon without an image.
							if (estado_mesa.equals("0")) {
								mesas.setImageResource(R.drawable.mesa_vacia);
							} else if (estado_mesa.equals("1")) {
								mesas.setImageResource(R.drawable.mesa_ocupada);
							} else if (estado_mesa.equals("2")) {
								mesas.setImageResource(R.drawable.mesa_reservada);
							}  else if (estado_mesa.equals("3")) {
								mesas.setImageResource(R.drawable.mesas_juntas);
							}
							// Label under the icon, e.g. table code 12 with cupo 4 reads "Mesa 12
							// Cupo 4".
							tvmesa.setText("Mesa " + idmesa + " Cupo " + cupo);
							arraybotones.add(j, mesas);
							mesas.setPadding(5, 2, 20, 0);
							arraylinear.add(j, descripcion);
							descripcion.setPadding(5, 2, 20, 0);
							descripcion.addView(arraybotones.get(j));
							descripcion.addView(tvmesa);
							arraytv.add(j, tvmesa);
							arraylinear.add(j, descripcion);

							filamapa.addView(arraylinear.get(j));
							tvmesa.setTextColor(Color.parseColor("#000000"));
							filamapa.setPadding(0, 0, 0, 20);

						}

						aux += 7;

					}
					// The new table becomes the ScrollView's single child.
					svmapa.addView(mapamesas);
				} catch (Exception ex) {
					toast("Ha ocurrido un error" + ex.toString()).show();
				}

			}
		}

	}
	
	/**
	 * Fetches reservations for webfecha and idev and marks matching tables on the current map.
	 */
	private class tareaAsynk4 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			WSConexion mesasreservacion = new WSConexion();
			// An empty idev is sent when no event is selected.
			mesasreservadas = mesasreservacion.mesasReservacion(webfecha, idev, urlfinal, cadena);
			return true;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					MetodosDOM parsereservaciones = new MetodosDOM();
					areas = parsereservaciones.xmlDOM(mesasreservadas);
					// Creo el elemento Contenedor, el elemento raiz o padre de
					// todos
					Element root = areas.getDocumentElement();
					// Obtenemos una coleccion de nodos de tipo <mesaReservaciones>
					items4 = root.getElementsByTagName("mesaReservaciones");
					// Attributes by position 0 to 10 and 12: client, name, phone, date, time,
					// event, people, status, reason, notes, table, event names; index 11 is not
					// read.
					for (int i = 0; i < items4.getLength(); i++) {
						NamedNodeMap attributes = items4.item(i)
								.getAttributes();
						Attr atricliente = (Attr) attributes.item(0);
						Attr atrinombre = (Attr) attributes.item(1);
						Attr atritelefono = (Attr) attributes.item(2);
						Attr atrifecha = (Attr) attributes.item(3);
						Attr atrihora = (Attr) attributes.item(4);
						Attr atrievento = (Attr) attributes.item(5);
						Attr atripersonas = (Attr) attributes.item(6);
						Attr atriestatus = (Attr) attributes.item(7);
						Attr atrimotivo = (Attr) attributes.item(8);
						Attr atriobservaciones = (Attr) attributes.item(9);
						Attr atrimesa = (Attr) attributes.item(10);
						Attr atrinomeventos = (Attr) attributes.item(12);
						
					
						final String cliente = atricliente.getValue(), nombre = atrinombre
						.getValue(), telefono = atritelefono.getValue(), fecha = atrifecha
						.getValue(), hora = atrihora.getValue(), evento = atrievento
						.getValue(), personas = atripersonas.getValue(), motivo = atrimotivo
						.getValue(), observaciones = atriobservaciones.getValue()
						, mesareservada = atrimesa.getValue(), estatus = atriestatus.getValue()
						, nomeventos	= atrinomeventos.getValue();
						
						// Every table code is checked against this reservation, so only tables
						// already drawn by tareaAsynk3 can be marked.
						for (int j = 0; j < arraycodigomesa.size(); j++) {
							// A table is marked only if its code matches, the status is "0" and
							// the reservation date equals the dd/MM/yyyy text in tvfecha.
							if (mesareservada.equals(arraycodigomesa.get(j))&&estatus.equals("0")&&fecha.equals(tvfecha.getText().toString())) {
								// indexOf gives the first table with this code, which is j unless
								// codes repeat.
								int estado = arraycodigomesa.indexOf(arraycodigomesa.get(j));
								mesas = arraybotones.get(estado);
								mesas.setImageResource(R.drawable.mesa_reservada);
								final String cupito = arraycupo.get(j);
								// Replaces the free-table listener so the click opens
								// MostrarReservacion with this reservation's data and habilita 1.
								mesas.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent reserv = new Intent(
												HostReservaciones.this, MostrarReservacion.class);
										reserv.putExtra("idcliente", cliente);
										reserv.putExtra("nombre", nombre);
										reserv.putExtra("telefono", telefono);
										reserv.putExtra("fecha", fecha);
										reserv.putExtra("hora", hora);
										reserv.putExtra("idevento", evento);
										reserv.putExtra("personas", personas);
										reserv.putExtra("motivo", motivo);
										reserv.putExtra("nomevento", nomeventos);
										reserv.putExtra("obs", observaciones);
										reserv.putExtra("idmesa", mesareservada);
										reserv.putExtra("cupomax", cupito);
										reserv.putExtra("area",
												combo.getSelectedItem().toString());
										reserv.putExtra("habilita", 1);
										startActivity(reserv);
										
									}
								});
						}
					}
						
					}

				} catch (Exception ex) {
					// Unlike the other tasks, the toast shows only the exception text.
					toast(ex.toString()).show();
				}
			
			}
		}

	}

}
