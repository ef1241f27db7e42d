/*
 * Lets the user register a licence for this device and stores the licence data locally. A button
 * click starts a background task that reads the three text fields. It sends them, along with a
 * 15-digit number derived from the Wi-Fi MAC address, to WSConexion.guardaLicencia at the
 * configured web-service URL. On the UI thread, the XML reply is parsed into lic and four tagged
 * values are copied into the "Licenciamiento" preferences. MainActivity then starts. Any failure
 * while parsing or reading a tag shows a toast and leaves this screen open.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Licencia extends Activity {

    EditText tvlic;
    EditText tvcert;
    EditText tvser;
    String licencia;
    String certificado;
    String serie;
    String dato;
    @SuppressWarnings("unused")
	String maca;
    String guardalicencia;
    @SuppressWarnings("unused")
	Document lic;
    @SuppressWarnings("unused")
	 NodeList items;
    @SuppressWarnings("unused")
	NodeList items2;	
    @SuppressWarnings("unused")
	NodeList items3;
    @SuppressWarnings("unused")
	NodeList items4;	
	@SuppressWarnings("unused")
	SharedPreferences config;
    /**
     * Web-service base URL, read once in onCreate from the "Configuracion" preferences; it is the
     * literal "Default" when that key was never saved.
     */
    String urlfinal;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_licencia);
	    
		tvlic = (EditText) findViewById(R.id.edlicencia);
	    tvcert = (EditText) findViewById(R.id.edcertificado);
	    tvser = (EditText) findViewById(R.id.edserie);
	    Button valid = (Button) findViewById(R.id.btnvalidacion);
		SharedPreferences prefs = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
		urlfinal = prefs.getString("URLWebServices", "Default");
	    
// Verificar Licencia	    
	    valid.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				// An AsyncTask instance can run only once, so each click builds a fresh task.
				tareaAsynk tarea = new tareaAsynk();
  		        tarea.execute();
	    	} 
	    });
	}
    
// Conseguir la Mac Adress
	public String conseguirMAC()
	{		
		WifiManager wifiMan = (WifiManager) getSystemService (Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		maca = wifiInfo.getMacAddress();
		// When no address is available, this fallback text goes through the same transform and is
		// cut to its first 15 characters.
		if (maca == null)maca = "El dispositivo no tiene mac address o ha sido deshabilitada";
    	// Colons are dropped and each hex letter becomes its two-digit decimal value, so the
    	// result is all digits for a real address; "0a:1b" becomes "0a1b", then "0101b", then
    	// "010111".
    	String MacAdress = maca.replace(":", "").replace("a", "10").replace("b", "11").replace("c","12").replace("d","13").replace("e","14").replace("f","15").replace("A", "10").replace("B", "11").replace("C","12").replace("D","13").replace("E","14").replace("F","15");
    	// Left-pads with zeros to exactly 15 characters or truncates to the first 15, so "010111"
    	// becomes "000000000010111".
    	if  (MacAdress.length() < 15){
        	do {
         		MacAdress = "0"+MacAdress;  			
         	} while (MacAdress.length() <= 14);
    	}
		else {
			MacAdress = MacAdress.substring(0, 15);
		}
    	return MacAdress;
	}
	
//	Toast
    public Toast toast (String texto){ 
    	Toast efe = Toast.makeText(getApplicationContext(), 
    			texto,	Toast.LENGTH_LONG); 
    	return efe; 
    	}	    
// Parse de datos
    public String guardaDatos (NodeList item, String tag){
		// Reads the text of the first element with this tag from lic, ignoring the list argument,
		// so lic must be parsed first. A missing tag or empty element throws NullPointerException,
		// which the caller's catch turns into a toast.
		Node nododato = lic.getDocumentElement().getElementsByTagName(tag).item(0);
   		Node valor = nododato.getFirstChild();
   		String datofinal=valor.getNodeValue();
 		return datofinal;    	
    }

//  Obtener preferencias de configuración
	public SharedPreferences pr () {
		SharedPreferences config = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
		return config;
	}
	
 	private class tareaAsynk extends AsyncTask<Void,Integer,Boolean>{

 		@Override
 		protected Boolean doInBackground(Void... params) {
 			// Copies the three fields into activity fields just before the request is sent.
 			licencia = tvlic.getText().toString();
			certificado = tvcert.getText().toString();
			serie = tvser.getText().toString();
			
			WSConexion glicencia = new WSConexion();
			// The raw reply is kept in guardalicencia for onPostExecute to parse on the UI thread.
			guardalicencia = glicencia.guardaLicencia(urlfinal, licencia, certificado, serie, conseguirMAC());
 			// Every path returns true, so onPostExecute always tries to parse the reply.
 			return true;
 		}
 		
 		@Override
 		protected void onPreExecute(){
 		}
 		
 		@Override
 		protected void onProgressUpdate(Integer...progreso){
 		}
 		
 		@Override
 		protected void onPostExecute(Boolean resultado){
 			if(resultado){
 	   			try {
 				MetodosDOM parsePerfiles = new MetodosDOM();
 				lic = parsePerfiles.xmlDOM(guardalicencia);
 				
 				// Tag order fixes the stored keys: the first tag goes to dato1 through the last to
 				// dato4.
 				String Dato1 = guardaDatos(items2,"A1954141117");
 				String Dato2 = guardaDatos(items,"A195414792");
 				String Dato3 = guardaDatos(items3,"A1954141523");
 				String Dato4 = guardaDatos(items4,"A195414504");
 				
				// Guarda los datos
 				
				config = getSharedPreferences("Licenciamiento", Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = config.edit();
				editor.putString("dato1", Dato1);
				editor.putString("dato2", Dato2);
				editor.putString("dato3", Dato3);
				editor.putString("dato4", Dato4);
				// commit writes synchronously, so the values are on disk before MainActivity
				// starts.
				editor.commit();
			    
 				toast ("Licencia guardada correctamente").show();
		        Intent intent = new Intent(Licencia.this, MainActivity.class);
		        startActivity(intent);
		        finish();
 			} catch (Exception e) { toast("Verifica los datos por favor").show();}	 			
 			}
 		}
 	}
}
