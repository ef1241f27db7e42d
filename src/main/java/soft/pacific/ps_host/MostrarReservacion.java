/*
 * Shows one table's reservation, taken from the launching Intent, and lets the host look up a
 * client by code, save a new reservation, update it or cancel it. Each of these runs a WSConexion
 * call in an AsyncTask and parses the XML reply on the UI thread with MetodosDOM. The activity
 * fields are the shared state: click handlers copy the EditTexts into them and rebuild the date
 * and hour, background work reads them and stores the raw reply, and onPostExecute parses that
 * reply. Save and cancel also write their result into the local SQLite Reservacion table. The
 * connection URL and string come from the "Configuracion" preferences.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

//Guarda los datos de la reservación en el Servidor.
public class MostrarReservacion extends Activity {

    //Declaracion de los controles y datos de la reservación.
    EditText etnombre, etfecha, etpersonas, etmotivo, etobs, etelefono, ethora, cod_cli;
    /**
     * Set from the "habilita" extra. A value of 1 enables the cancel button, and getInt yields 0
     * when the extra is absent.
     */
    int hab;
    TextView tvevento;
    /**
     * Working copies of the form. The click handlers refresh them from the EditTexts, the tasks
     * read them in the background, and the lookup task overwrites cod_Cliente, nombre and telefono
     * with server values. fechafin and horafin hold the date and hour rebuilt for the web service,
     * while reserv, buscacliente and cancelarReservacion hold raw XML replies.
     */
    String nombre, cupo, fecha, hora,  telefono, personas, motivo, obs,  idMesa, cod_Cliente, area, evento, nomevento, nombreev, fechafin, horafin, cancelarReservacion, buscacliente, cancelacion, reserv;

    //Documentos XML recibidos de los servicios web.
    Document mesasreserv, clientes;
    /**
     * Shared by every reply parser. Each onPostExecute replaces it with the elements it searches
     * for.
     */
    NodeList items;

    //Declaracion de objetos para la conexion a la dirección URL.
    String urlfinal, cadena;

    //Declaracion de los objetos para la utilizacion de la base de datos local.
    ComandasBD usdbh;
    SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_reservacion);

        //Instaciamos los controles del sistema.
        Button guardares = (Button) findViewById(R.id.guardares);
        Button cancelarRes = (Button) findViewById(R.id.cancelarRes);
        etnombre = (EditText) findViewById(R.id.etnombre);
        etfecha = (EditText) findViewById(R.id.etfecha);
        etelefono = (EditText) findViewById(R.id.etelefono);
        etpersonas = (EditText) findViewById(R.id.etpersonas);
        etmotivo = (EditText) findViewById(R.id.etmotivo);
        etobs = (EditText) findViewById(R.id.etobs);
        ethora = (EditText) findViewById(R.id.ethora);
        cod_cli = (EditText) findViewById(R.id.cod_cli);
        TextView inf = (TextView) findViewById(R.id.cupo);
        tvevento = (TextView) findViewById(R.id.tvevento);
        final Button actualizar = (Button) findViewById(R.id.act);

        //Lee la configuración de conexión al WebServices.
        SharedPreferences direccion = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
        // Both values are passed to every WSConexion call. "Default" is what arrives when the
        // preference was never stored.
        urlfinal = direccion.getString("URLWebServices", "Default");
        cadena = direccion.getString("Cadena", "Default");

        //Obtenemos el id de la mesa.
        Bundle b = getIntent().getExtras();
        // idmesa and cupomax are read outside the try, so every launch must supply them. Calling
        // toString on a missing one throws here.
        idMesa = b.getString("idmesa").toString();
        cupo = b.getString("cupomax").toString();

        // The try path reads a full existing reservation. The first missing String extra makes
        // toString throw on null. The catch then sets only area, evento, a "Sin evento" event
        // name, fecha, nombreev and hab. Fields assigned before the failure keep their values and
        // the rest stay null, so their EditTexts show empty.
        try {
            nombre = b.getString("nombre").toString();
            telefono = b.getString("telefono").toString();
            fecha = b.getString("fecha").toString();
            hora = b.getString("hora").toString();
            personas = b.getString("personas").toString();
            motivo = b.getString("motivo").toString();
            obs = b.getString("obs").toString();
            idMesa = b.getString("idmesa").toString();
            cod_Cliente = b.getString("idcliente").toString();
            // get instead of getString lets idevento and nomevento be any extra type, since
            // toString is called on the object itself.
            evento = b.get("idevento").toString();
            nomevento  = b.get("nomevento").toString();
            area = b.getString("area").toString();
            nombreev = b.getString("nombreev");
            hab = b.getInt("habilita");
        } catch (Exception e) {
            area = b.getString("area").toString();
            evento = b.getString("idevento").toString();
            nomevento = "Sin evento";
            fecha = b.getString("fecha");
            nombreev = b.getString("nombreev");
            hab = b.getInt("habilita");
        }



        if (hab == 1) {
            cancelarRes.setEnabled(true);
        }else{
            cancelarRes.setEnabled(false);
        }
            inf.setText("Mesa " + idMesa + " Cupo " + cupo );
        etnombre.setText(nombre);
        etelefono.setText(telefono);
        cod_cli.setText(cod_Cliente);
        etfecha.setText(fecha);
        ethora.setText(hora);
        etpersonas.setText(personas);
        etmotivo.setText(motivo);
        etobs.setText(obs);

        // Only the last if/else decides the label. It shows evento with nombreev when nombreev is
        // neither empty nor the text "null" and evento is set; otherwise it shows "Sin evento".
        // The "null" text is what String.valueOf writes to the Evento column for a null nombreev
        // in the save task. A null nombreev makes equals throw, the empty catch swallows it, and
        // the label keeps whatever an earlier branch set.
        try {
            if (nomevento.equals("") && nombreev.equals("")) {
                tvevento.setText("Evento: " + "Sin evento");

            }

            if (!nomevento.equals("") && !evento.equals("")) {
                tvevento.setText("Evento: " + evento + " " + nomevento);
            } else {
                tvevento.setText("Evento: " + "Sin evento");
            }
            if (!nombreev.equals("") && !nombreev.equals("null") && !evento.equals("")) {
                tvevento.setText("Evento: " + evento + " " + nombreev);
            } else {
                tvevento.setText("Evento: " + "Sin evento");
            }
        }catch (Exception e){}


        // A form with any empty field is treated as new, so only Save is enabled; when all eight
        // are filled, only Update is. Example: a launch through the catch path leaves nombre null,
        // so etnombre is empty and Save is chosen.
        if(etnombre.getText().toString().equals("") || etfecha.getText().toString().equals("") ||  etelefono.getText().toString().equals("") || ethora.getText().toString().equals("") || etpersonas.getText().toString().equals("") ||
                etmotivo.getText().toString().equals("") || etobs.getText().toString().equals("") || cod_cli.getText().toString().equals("")){
            guardares.setEnabled(true);
            actualizar.setEnabled(false);
        }else{
        actualizar.setEnabled(true);
            guardares.setEnabled(false);
        }

        actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Update checks no field for emptiness. It relies on the button being enabled only
                // when all fields were filled at start.
                nombre = etnombre.getText().toString();
                fecha = etfecha.getText().toString();
                telefono = etelefono.getText().toString();
                hora = ethora.getText().toString();
                personas = etpersonas.getText().toString();
                motivo = etmotivo.getText().toString();
                obs = etobs.getText().toString();
                cod_Cliente = cod_cli.getText().toString();

                try {
                    // Any exception in this block, including a non-numeric person count or
                    // capacity from parseInt, lands in the catch and shows the date and hour
                    // format message.
                    int cup = Integer.parseInt(personas);
                    int cupmax = Integer.parseInt(cupo);

                    // Example: personas "8" with cupomax "6" stops here with the capacity toast,
                    // and no request is sent.
                    if (cup > cupmax) {
                        toast("El cupo de la mesa no es suficiente, por favor seleccione otra mesa").show();
                    } else {

                        //Separa la hora en horas y minutos.
                        String[] horasplit = hora.split(":");
                        //Separa el formato de la fecha.
                        String[] fechasplit = fecha.split("/");

                        String h1 = horasplit[0];
                        String h2 = horasplit[1];
                        // Example: fecha "16/05/2014" gives fechafin "20140516", and hora "21:30"
                        // gives horafin "21:30". Pieces after the third slash or second colon are
                        // dropped. Fewer pieces throw ArrayIndexOutOfBoundsException, which the
                        // catch below handles.
                        String fd = fechasplit[0]; //Dia: 16
                        String fm = fechasplit[1]; //Mes: 05
                        String fa = fechasplit[2]; //año: 2014

                        //Almacena la fecha arreglado para el WebServices.
                        fechafin = fa + fm + fd;

                        //Almacena la hora con el formato hh:mm.
                        horafin = h1 + ":" + h2;

                        // The task reads the fields assigned just above, so they must be set
                        // before execute.
                        tareaAsynk4 tarea = new tareaAsynk4();
                        tarea.execute();
                    }

                } catch (Exception e) {

                    toast("El formato de fecha o/y la hora es invalido, el formato de la fecha debe de ser dd/mm/aaaa y el de la hora hh:mm").show();
                }


            }
        });

        // Every change to the client code after this point starts a new lookup, one per keystroke.
        // That includes the setText("") done after a successful cancellation. The setText in
        // onCreate runs before the watcher is attached, so it triggers none.
        cod_cli.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                tareaAsynk2 tarea = new tareaAsynk2();
                tarea.execute();

            }
        });


        //Evento clic para guardar los datos de la reservacion en el Servidor.
        guardares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                nombre = etnombre.getText().toString();
                fecha = etfecha.getText().toString();
                telefono = etelefono.getText().toString();
                hora = ethora.getText().toString();
                personas = etpersonas.getText().toString();
                motivo = etmotivo.getText().toString();
                obs = etobs.getText().toString();
                cod_Cliente = cod_cli.getText().toString();

                // Unlike Update, Save rejects any empty field before parsing the count and the
                // date.
                if (nombre.equals("") || fecha.equals("") || telefono.equals("") || hora.equals("") || personas.equals("") || motivo.equals("") || obs.equals("") || cod_Cliente.equals("")) {

                    toast("Hay campos vacios").show();

                } else {
                    try {

                        int cup = Integer.parseInt(personas);
                        int cupmax = Integer.parseInt(cupo);

                        if (cup > cupmax) {
                            toast("El cupo de la mesa no es suficiente, por favor seleccione otra mesa").show();
                        } else {

                            //Separa la hora en horas y minutos.
                            String[] horasplit = hora.split(":");
                            //Separa el formato de la fecha.
                            String[] fechasplit = fecha.split("/");

                            // Same rebuilding as in Update: "16/05/2014" becomes "20140516" for
                            // the service. The typed fecha and hora are what go into the local
                            // table.
                            String h1 = horasplit[0];
                            String h2 = horasplit[1];
                            String fd = fechasplit[0]; //Dia: 16
                            String fm = fechasplit[1]; //Mes: 05
                            String fa = fechasplit[2]; //año: 2014

                            //Almacena la fecha arreglado para el WebServices.
                            fechafin = fa + fm + fd;

                            //Almacena la hora con el formato hh:mm.
                            horafin = h1 + ":" + h2;

                            tareaAsynk tarea = new tareaAsynk();
                            tarea.execute();
                        }

                    } catch (Exception e) {

                        toast("El formato de fecha o/y la hora es invalido, el formato de la fecha debe de ser dd/mm/aaaa y el de la hora hh:mm").show();
                    }

                }
            }
        });

        //Evento Clic para cancelar una reservación.
        cancelarRes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The cancel task does its own date and hour checks, so this handler only starts
                // it.
                tareaAsynk3 tarea = new tareaAsynk3();
                tarea.execute();
            }
        });

    }

    //Crea un Toast de duración larga con el texto indicado.
    public Toast toast(String texto) {
        // Returns the Toast without showing it, so each caller chains show().
        Toast efe = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
        return efe;
    }

    //Clase para actualizar los datos de la reservación en el Servidor.

    private class tareaAsynk4 extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Update and save call the same guardarReservacion method with the same arguments. This
         * task differs only in its reply handling, which writes nothing locally.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            //Consumimos la clase para la conexión al WebServices.
            WSConexion guardareservacion = new WSConexion();

            //Ejecutamos el método para la conexión al webservices.
            reserv = guardareservacion.guardarReservacion(fechafin, evento, cod_Cliente, nombre, telefono, horafin, personas, motivo, obs, idMesa, urlfinal, cadena);

            // Always true, so onPostExecute always tries to parse reserv, whatever the call
            // returned.
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                try {

                    //Recibe los datos y los formatea a xml.
                    MetodosDOM parsereservacion = new MetodosDOM();
                    // A response that fails to parse, or has no guardareservaciones element,
                    // shows the error toast and keeps the screen open. Only the answer "True"
                    // shows the success toast and closes the screen; any other shows its message.
                    mesasreserv = parsereservacion.xmlDOM(reserv);
                    Element root2 = mesasreserv.getDocumentElement();
                    items = root2.getElementsByTagName("guardareservaciones");
                    // Only the first guardareservaciones element is read, and its attributes are
                    // taken by position: 0 is the answer and 1 is the message.
                    NamedNodeMap attributes = items.item(0).getAttributes();

                    if (((Attr) attributes.item(0)).getValue().equals("True")) {
                        toast("Cambios Actualizados").show();
                        // finish ends the screen without starting HostReservaciones again, unlike
                        // the cancel path.
                        finish();
                    } else {
                        toast(((Attr) attributes.item(1)).getValue()).show();
                    }

                } catch (Exception e) {

                    toast("Ha ocurrido un error" + e.toString()).show();
                }

            }
        }
    }
    //Clase para cancelar la reservación en el Servidor y borrarla de la base local.

    private class tareaAsynk3 extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Rebuilds fechafin and horafin from the EditTexts directly rather than from the saved
         * fields, so it uses whatever is on screen when cancel is pressed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            //Consumimos la clase para la conexión al WebServices.
            WSConexion cancelar = new WSConexion();


            //Separa la hora en horas y minutos.
            String[] horasplit = ethora.getText().toString().split(":");
            //Separa el formato de la fecha.
            String[] fechasplit = etfecha.getText().toString().split("/");
            // A date or hour without its separators is not sent; onPostExecute says so.
            if (horasplit.length < 2 || fechasplit.length < 3) return false;

            String h1 = horasplit[0];
            String h2 = horasplit[1];
            String fd = fechasplit[0]; //Dia: 16
            String fm = fechasplit[1]; //Mes: 05
            String fa = fechasplit[2]; //año: 2014

            //Almacena la fecha arreglado para el WebServices.
            fechafin = fa + fm + fd;

            //Almacena la hora con el formato hh:mm.
            horafin = h1 + ":" + h2;

            //Ejecutamos el método para la conexión al webservices.
            cancelarReservacion = cancelar.cancelarReservacion(fechafin, horafin, idMesa, urlfinal, cadena);

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                try {

                    //Recibe los datos y los formatea a xml.
                    MetodosDOM parsecancelacion = new MetodosDOM();
                    // Each cancelarreservaciones element is judged by its attribute at position 1,
                    // which must equal "Cancelación realizada." exactly, accent included.
                    clientes = parsecancelacion.xmlDOM(cancelarReservacion);
                    Element root2 = clientes.getDocumentElement();
                    items = root2.getElementsByTagName("cancelarreservaciones");

                    for (int i = 0; i < items.getLength(); i++) {

                        NamedNodeMap attributes = items.item(i).getAttributes();
                        Attr atricancelacion = (Attr) attributes.item(1);

                        cancelacion = atricancelacion.getValue();

                        if (cancelacion.equals("Cancelación realizada.")) {
                            //Limpia los datos.
                            cod_cli.setText("");
                            etelefono.setText("");
                            toast(cancelacion).show();
                            // The local row is matched on the typed dd/mm/aaaa date, the same form
                            // the save task stores, not on fechafin. cod_Cliente is used as last
                            // set by onCreate, a lookup or a click, since this task does not
                            // re-read cod_cli.
                            usdbh = new ComandasBD(getApplicationContext(), "DBComanda", null, 8);
                            db = usdbh.getWritableDatabase();
                            // Removes the client's local reservation for this date and table.
                            db.execSQL("DELETE FROM Reservacion WHERE IdCliente=? AND fecha=? AND idMesa=?", new Object[]{cod_Cliente, etfecha.getText().toString(), idMesa});
                            db.close();
                            // After a successful cancel, a new HostReservaciones screen starts
                            // before this one finishes.
                            Intent canc = new Intent(MostrarReservacion.this, HostReservaciones.class);
                            startActivity(canc);
                            finish();

                        } else {
                            // With several elements, each non-matching one shows its own toast.
                            toast("Ha ocurrido un error, por favor reintente mas tarde").show();
                        }

                    }

                } catch (Exception e) {

                    toast("Ha ocurrido un error" + e.toString()).show();
                }

            } else {
                // Reached only when doInBackground found fewer than two hour pieces or fewer than
                // three date pieces.
                toast("El formato de fecha o/y la hora es invalido, el formato de la fecha debe de ser dd/mm/aaaa y el de la hora hh:mm").show();
            }
        }
    }

    //Clase para buscar los datos del cliente por su código.

    private class tareaAsynk2 extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            //Consumimos la clase para la conexión al WebServices.
            WSConexion buscar = new WSConexion();

            //Ejecutamos el método para la conexión al webservices.
            buscacliente = buscar.buscaCliente(cod_cli.getText().toString(), urlfinal, cadena);

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                try {

                    //Limpia los datos.
                    etnombre.setText("");
                    etelefono.setText("");

                    //Recibe los datos y los formatea a xml.
                    MetodosDOM parseclientes = new MetodosDOM();
                    clientes = parseclientes.xmlDOM(buscacliente);
                    Element root2 = clientes.getDocumentElement();
                    items = root2.getElementsByTagName("Datos");

                    for (int i = 0; i < items.getLength(); i++) {

                        NamedNodeMap attributes = items.item(i).getAttributes();
                        // Attributes are taken by position: 0 is the code, 1 the name and 2 the
                        // phone. With several Datos elements, the last one wins.
                        Attr atricodigo = (Attr) attributes.item(0);
                        Attr atrinombre = (Attr) attributes.item(1);
                        Attr atritelefono = (Attr) attributes.item(2);

                        // Replaces cod_Cliente with the server's code, which the cancel task's
                        // local delete later uses.
                        cod_Cliente = atricodigo.getValue();
                        nombre = atrinombre.getValue();
                        telefono = atritelefono.getValue();

                         etnombre.setText(nombre);
                         etelefono.setText(telefono);

                    }

                } catch (Exception e) {

                    toast("Ha ocurrido un error" + e.toString()).show();
                }

            }
        }
    }

    //Clase para guardar la reservación en el Servidor y en la base local.

    private class tareaAsynk extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Runs the same service call as the update task. What differs is the local insert on
         * success.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            //Consumimos la clase para la conexión al WebServices.
            WSConexion guardareservacion = new WSConexion();

            //Ejecutamos el método para la conexión al webservices.
            reserv = guardareservacion.guardarReservacion(fechafin, evento, cod_Cliente, nombre, telefono, horafin, personas, motivo, obs, idMesa, urlfinal, cadena);

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                try {

                    //Recibe los datos y los formatea a xml.
                    MetodosDOM parsereservacion = new MetodosDOM();
                    mesasreserv = parsereservacion.xmlDOM(reserv);
                    Element root2 = mesasreserv.getDocumentElement();
                    items = root2.getElementsByTagName("guardareservaciones");
                    // Both stay null when no guardareservaciones element exists. respuesta.equals
                    // then throws, and the generic error toast is shown.
                    String respuesta = null, mensaje = null;

                    // Only the last element's answer and message are kept.
                    for (int i = 0; i < items.getLength(); i++) {

                        NamedNodeMap attributes = items.item(i).getAttributes();
                        Attr atrirespuesta = (Attr) attributes.item(0);
                        Attr atrimensaje = (Attr) attributes.item(1);

                        respuesta = atrirespuesta.getValue();
                        mensaje = atrimensaje.getValue();

                    }

                    if (respuesta.equals("True")) {

                        toast(mensaje).show();

                        usdbh = new ComandasBD(getApplicationContext(), "DBComanda", null, 8);
                        db = usdbh.getWritableDatabase();

                        // Stores fecha and hora as typed, not fechafin and horafin. String.valueOf
                        // turns a null nombreev into the text "null".
                        db.execSQL("INSERT INTO Reservacion (IdCliente, Nombre, Telefono, fecha, Hora, idEvento, Personas, Motivo, obs, idMesa, cupo, area, Evento) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{cod_Cliente, nombre, telefono, fecha, hora, evento, personas, motivo, obs, idMesa, cupo, area, String.valueOf(nombreev)});
                        // finish only marks the activity to end, so db.close on the next line
                        // still runs.
                        finish();
                        db.close();

                    } else {
                        toast(mensaje).show();
                    }

                } catch (Exception e) {

                    toast("Ha ocurrido un error" + e.toString()).show();
                }

            }
        }
    }

}
