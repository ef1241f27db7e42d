/*
 * Android screen where a host device enters and checks its web-service address, reservation
 * tolerance and database connection fields, then saves them to the "Configuracion" shared
 * preferences. onCreate fills the fields from stored preferences, starts a background load of user
 * profiles into the spinner, and wires the buttons. Validar rebuilds the address and connection
 * string from the fields and runs two background tasks: one checks the address and enables Guardar
 * if it passes, the other reloads the profiles. Guardar needs an address, a tolerance and a
 * selected profile, and a successful save enables the license button. Click handlers and tasks
 * share their inputs and results through the activity fields.
 */
package soft.pacific.ps_host;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostConfiguracion extends FragmentActivity {

    SharedPreferences config;
    EditText URL;
    EditText puerto,base,fuente,usuario,pass,tolerancia;
    Spinner combo_config;
    Button guardar;
    Button mac;
    /**
     * urlfinal and cadenafinal are written on the UI thread (onCreate, Validar) and read by
     * tareaAsynk; validacion and perfilesobtenidos are written in doInBackground and read in
     * onPostExecute.
     */
    String codigo,perfil,urlfinal,validacion,perfilesobtenidos,maca,cadenafinal,source,port,usr,pas,baseD;
    /**
     * Backing list for adaptador, refilled on every profile load.
     */
    ArrayList<String> arrayPerfiles=new ArrayList<String>();

    Document perfiles;

    NodeList items;

    ArrayAdapter<String> adaptador;
    /**
     * Values read from preferences at startup, used only to prefill the edit fields.
     */
    String desBD,desdir,despuerto,desusu,despass,tol;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_configuracion);

        final TextView mesas = (TextView) findViewById(R.id.mesas);
        final TextView reservaciones = (TextView) findViewById(R.id.reservaciones);
        final TextView eventos = (TextView) findViewById(R.id.eventos);
        combo_config = (Spinner) findViewById(R.id.combo);
        guardar = (Button) findViewById(R.id.guardar);
        Button validar = (Button) findViewById(R.id.btvalidar);
        Button licencia = (Button) findViewById(R.id.rlicencia);
        URL = (EditText) findViewById(R.id.etURL);
        tolerancia = (EditText) findViewById(R.id.etTolerancia) ;
        mac = (Button) findViewById(R.id.btnMac);
        base = (EditText) findViewById(R.id.etbase);
        fuente = (EditText) findViewById(R.id.etdireccion);
        puerto = (EditText) findViewById(R.id.etpuerto);
        usuario = (EditText) findViewById(R.id.etusr);
        pass = (EditText) findViewById(R.id.etcontra);

        final TextView dispositivo = (TextView) findViewById(R.id.idispositivo);

        // Licencia stays off until a save succeeds, and Guardar stays off until tareaAsynk2
        // accepts the address.
        licencia.setEnabled(false);
        guardar.setEnabled(false);

        //Bloqueo de funciones del menú según el extra "valid"//
        try {
            // When the intent carries no extras, getExtras() returns null and the exception lands
            // in the catch, which leaves the menu enabled; a missing "valid" key reads as false.
            boolean valid = getIntent().getExtras().getBoolean("valid");
            if (valid) {
                mesas.setEnabled(false);
                reservaciones.setEnabled(false);
                eventos.setEnabled(false);
            } else {
                mesas.setEnabled(true);
                reservaciones.setEnabled(true);
                eventos.setEnabled(true);
            }
        } catch (Exception e) {
            mesas.setEnabled(true);
            reservaciones.setEnabled(true);
            eventos.setEnabled(true);
        }

        //Metodo de clic para Mac Address
        mac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispositivo.setText(conseguirMAC());
                dispositivo.setVisibility(View.VISIBLE);
            }

        });
        // Missing keys fall back to empty strings, except "Cadena", which defaults to "Default".
        config = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
        urlfinal = config.getString("URLWebServices", "");
        cadenafinal = config.getString("Cadena","Default");
        tol=config.getString("ToleranciaReservacion","");
        tolerancia.setText(tol);
        URL.setText(urlfinal);
        desBD=config.getString("baseD","");
        desdir=config.getString("source","");
        despuerto=config.getString("port","");
        desusu=config.getString("usr","");
        despass=config.getString("pas","");
        base.setText(desBD);
        fuente.setText(desdir);
        puerto.setText(despuerto);
        usuario.setText(desusu);
        pass.setText(despass);

        // The adapter holds arrayPerfiles itself, so items added later in tareaAsynk show once the
        // adapter is set on the spinner there.
        adaptador = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayPerfiles);
        // The profiles load with the stored address and connection string read above.
        tareaAsynk tarea2 = new tareaAsynk();
        tarea2.execute();
        //Clic en boton guardar
            guardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String datos = URL.getText().toString();
                    String tol=tolerancia.getText().toString();
                    baseD=base.getText().toString();
                    source=fuente.getText().toString();
                    port=puerto.getText().toString();
                    usr=usuario.getText().toString();
                    pas=pass.getText().toString();
                    cadenafinal="DataBase='"+baseD+"';DataSource="+source+";Port="+port+";User="+usr+";Password="+pas;
                    //Mensaje que valida la URL
                    if (datos.length() == 0) {
                        toast("Introduce una dirección valida, si no la conoce contacte a su proveedor")
                                .show();

                    } else if (tolerancia.length()==0){
                        toast("Introduzca una tolerancia para las reservaciones.").show();
                    }else if (combo_config.getSelectedItem() == null){
                        toast("Seleccione un perfil de usuario.").show();
                    }else {
                        config = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = config.edit();
                        editor.putString("URLWebServices", datos);
                        editor.putString("ToleranciaReservacion", tol);
                        // The check above needs a selected profile; the spinner only gets items
                        // after tareaAsynk loads them.
                        editor.putString("Usuario",combo_config.getSelectedItem().toString());
                        editor.putString("baseD",baseD);
                        editor.putString("source",source);
                        editor.putString("port",port);
                        editor.putString("usr",usr);
                        editor.putString("pas",pas);
                        editor.putString("Cadena",cadenafinal);
                        // commit writes synchronously, so the values are stored before the success
                        // toast.
                        editor.commit();

                        toast("Configuración guardada correctamente").show();
                        licencia.setEnabled(true);
                        toast("Defina los datos de la licencia antes de continuar").show();

                    }

                }
            });
        //Boton Validar
            validar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    baseD=base.getText().toString();
                    source=fuente.getText().toString();
                    port=puerto.getText().toString();
                    usr=usuario.getText().toString();
                    pas=pass.getText().toString();
                    // Unlike Guardar's version, this string ends with ";". Both tasks use the
                    // typed, unsaved values rather than the stored ones.
                    cadenafinal="DataBase='"+baseD+"';DataSource="+source+";Port="+port+";User="+usr+";Password="+pas+";";
                    urlfinal = URL.getText().toString();

                    // tareaAsynk2 decides whether Guardar is enabled, while tareaAsynk refills the
                    // spinner from the typed address, so a profile can be picked before saving.
                    tareaAsynk2 tarea = new tareaAsynk2();
                    tarea.execute();

                    tareaAsynk tarea2 = new tareaAsynk();
                    tarea2.execute();
        }
        });

        //Metodo de Botón "Mesas".
        mesas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each menu handler opens its screen with a slide animation and finishes this
                // activity, so Back does not return here.
                Intent mes = new Intent(HostConfiguracion.this, HostMesas.class);
                startActivity(mes);
                overridePendingTransition(R.anim.right_in,R.anim.right_out);
                finish();
            }
        });

            //Metodo de Botón "Reservaciones".
            reservaciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent rese = new Intent(HostConfiguracion.this, HostReservaciones.class);
                    startActivity(rese);
                    overridePendingTransition(R.anim.right_in,R.anim.right_out);
                    finish();
                }
            });

            //Metodo de Botón "Eventos".
            eventos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent con = new Intent(HostConfiguracion.this, HostEventos.class);
                    startActivity(con);
                    overridePendingTransition(R.anim.right_in,R.anim.right_out);
                    finish();
                }
            });

        //Metodo de Botón "Licencia".
            licencia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the menu handlers but without the slide animation.
                    Intent lic = new Intent(HostConfiguracion.this, Licencia.class);
                    startActivity(lic);
                    finish();
                }
            });

    }

    //Toast de notificación
    public Toast toast(String texto) {
        // Returns the Toast unshown, so every caller appends show().
        Toast efe = Toast.makeText(getApplicationContext(),
                texto, Toast.LENGTH_LONG);
        return efe;
    }
    //Metodo para obtener la MAC en formato correcto
    public String conseguirMAC ()
    {
        // Removes colons and replaces each hex letter a–f or A–F with its decimal value 10–15,
        // then pads with leading zeros or cuts to exactly 15 characters. For example,
        // "00:1a:2b:3c:4d:5e" becomes "00110211312413514" (17 characters) and is cut to
        // "001102113124135".
        String MacAdress="";
        WifiManager manager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        maca = info.getMacAddress();

        // The fallback message goes through the same replacements and 15-character cut as a real
        // address.
        if (maca == null) {
            maca = "El dispositivo no tiene mac address o ha sido deshabilitada";
        }

        MacAdress=maca.replace(":", "").replace("a","10").replace("b","11").replace("c","12").replace("d","13").replace("e","14").replace("f","15").replace("A","10").replace("B","11").replace("C","12").replace("D","13").replace("E","14").replace("F","15");
        // The do-while runs only for strings shorter than 15, so it adds at least one zero; a
        // 15-character string goes to substring unchanged.
        if(MacAdress.length()<15){
            do{
                MacAdress="0"+MacAdress;
            }while(MacAdress.length()<15);
        }else MacAdress=MacAdress.substring(0,15);
        return MacAdress;
    }

    /**
     * Runs the address check off the UI thread; doInBackground always returns true, so the outcome
     * depends only on the text in validacion.
     */
    private class tareaAsynk2 extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... arg0) {
            WSConexion validar = new WSConexion();
            validacion = validar.validaConexion(urlfinal);
            return true;
        }
        protected void onProgressUpdate(Integer... a) {
        }
        protected void onPreExecute() {
        }
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Only the exact text "true" counts as valid; any other reply shows the
                // incorrect-address message and leaves Guardar as it was.
                if (validacion.equals("true")) {
                    toast("La direccion del servicio Web es correcta").show();
                    guardar.setEnabled(true);
               } else {
                    toast(
                            "La direccion del servicio Web es incorrecta, verifique sus datos")
                            .show();
                }
            }
        }
    }

    /**
     * Fetches the profile XML for urlfinal and cadenafinal in the background and fills the spinner
     * on the UI thread.
     */
    private class tareaAsynk extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... arg0) {
            WSConexion perfiles = new WSConexion();
            perfilesobtenidos = perfiles.ObtienePerfiles(urlfinal,cadenafinal);

            return true;
        }

        protected void onProgressUpdate(Integer... a) {
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                try {

                // This exact server error text is reported as an unconfigured address; any other
                // reply is parsed as XML, and a parse or attribute failure falls to the catch
                // below, which shows the exception text.
                if(perfilesobtenidos.equals("Error del servidor, por favor reintente mas tarde")) {
                    toast("La dirección del servicio web no ha sido configurada").show();
                }else {
                    MetodosDOM parsePerfiles = new MetodosDOM();
                    perfiles = parsePerfiles.xmlDOM(perfilesobtenidos);

                    Element root = perfiles.getDocumentElement();
                    items = root.getElementsByTagName("perfil");
                    arrayPerfiles.clear();

                        for (int i = 0; i < items.getLength(); i++) {

                            Node item = items.item(i);
                            NamedNodeMap attributes = item.getAttributes();
                            // Attributes are taken by position, the first as the code and the
                            // second as the profile name. Only the name goes into the list, and
                            // codigo keeps the last value read.
                            Attr atricodigo = (Attr) attributes.item(0);
                            Attr atriperfil = (Attr) attributes.item(1);

                            codigo = atricodigo.getValue();
                            perfil = atriperfil.getValue();
                            // The list was cleared above, so each load shows its profiles once.
                            arrayPerfiles.add(i,perfil);

                        }
                    adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting the adapter on each load makes the spinner show the refreshed list;
                    // before the first successful load the spinner has no adapter, so Guardar's
                    // null-selection check blocks saving.
                    combo_config.setAdapter(adaptador);
                   }
                } catch (Exception e) {
                    toast("Ha ocurrido un error "+e.toString()).show();
                }
            }
        }
    }
}
