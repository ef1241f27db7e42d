/*
 * Runs the login screen. On start it reads the web-service URL, the expected profile name and the
 * cadena value from the "Configuracion" preferences, and shows a background image whose content
 * URI is kept in the Img table. It also checks the server in the background and moves to
 * HostConfiguracion unless the reply is "true". A tap on the enter image runs a chain of tasks:
 * tareaAsynk3 checks the licence, and only its "2" reply starts tareaAsynk, which validates the
 * user and opens HostMesas. The tasks share state only through the activity's fields.
 */
package soft.pacific.ps_host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * Suppresses the lint check for toasts that are built without show(), since toast() hands back an
 * unshown Toast and each caller shows it.
 */
@SuppressLint("ShowToast")
public class MainActivity extends Activity {

	ImageView cambiable;
	EditText usu;
	EditText pass;
	String usr;
	String pswd;

	/**
	 * Holds the server-check reply from tareaAsynk2 first and is later overwritten by tareaAsynk
	 * with the user-validation XML.
	 */
	String validacion;
	String urlfinal;
	String revisaeventos;
	String validaLicencia;

	String dato1;
	String dato2;
	String dato3;
	String maca;
	String cadena;
	boolean lic;

	/**
	 * Request code that ties the gallery pick started in onContextItemSelected to its branch in
	 * onActivityResult.
	 */
	private static final int SELECT_PICTURE = 2;

	/**
	 * Used both as the context-menu item title and as the value onContextItemSelected compares
	 * against, so the two stay in step only through this field.
	 */
	String galeria = "Importar imagen desde la galeria";

	Bitmap bitmap;
	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	int code;
	String path = null;
	Cursor c;
	SQLiteDatabase db;
	ComandasBD usdbh;

	String perfilesObtenidos;
	Document perfiles;
	NodeList items;
	NodeList items2;
	String usuario;
	String perfil;
	String perfil2;
	String codigo;
	String codigo2;



	/**
	 * Parallel lists filled by tareaAsynk: index i holds the code and the name of the i-th perfil
	 * element.
	 */
	ArrayList<String> arrayperfiles = new ArrayList<String>();
	ArrayList<String> arraycodigos = new ArrayList<String>();

	SharedPreferences licenciamiento;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// urlfinal, usuario and cadena are read here on the UI thread before any task starts, and
		// the background tasks then read these fields; a missing key yields the literal "Default".
		SharedPreferences config = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
		urlfinal = config.getString("URLWebServices", "Default");

		usuario = config.getString("Usuario", "Default");
		cadena = config.getString("Cadena", "Default");

		ImageView entrar = (ImageView)findViewById(R.id.entrar2);

		cambiable = (ImageView)findViewById(R.id.cambiable);

		usu = (EditText)findViewById(R.id.usu);
		pass = (EditText)findViewById(R.id.pass);

		// Opens the local DBComanda database at version 8; db stays open and is used again by
		// onActivityResult and tareaAsynk.
		usdbh = new ComandasBD(this, "DBComanda", null, 8);
		db= usdbh.getWritableDatabase();
		
		cambiable.setOnClickListener(new View.OnClickListener() {                 
            public void onClick(View arg0) {
               toast("Pulse prolongadamente para seleccionar una imagen").show();     
            }
       });



		// The server check runs once per creation, in the background, and its result may replace
		// this screen with HostConfiguracion.
		tareaAsynk2 tarea = new tareaAsynk2();
		tarea.execute();
		 
		entrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					// A new task is made on each tap, since an AsyncTask instance can be executed
					// only once.
					tareaAsynk3 tarea3 = new tareaAsynk3();
					tarea3.execute();


			}
		});
		
		// A long press on the image opens the menu built in onCreateContextMenu.
		registerForContextMenu(cambiable);
		
		path = null;
		
		if(db != null){

			// Only the first row's path is used; with no rows path stays null and the user is
			// prompted to pick an image.
			Cursor c = db.rawQuery(" SELECT path FROM Img", null);																
			boolean first = c.moveToFirst();
					
			if(first)
			{
				path = c.getString(0);
			}
				
			try {
					
				if(path == null)
				{
					toast("Selecciona una imagen").show();
				}
				else
				{
					// The stored value is a content URI string saved by onActivityResult, so it is
					// reopened through the content resolver; if it cannot be opened the
					// IOException is caught and the image is left unset.
					InputStream imageStream = getContentResolver().openInputStream(Uri.parse(path));
					BufferedInputStream bis = new BufferedInputStream(imageStream);
					bitmap = BitmapFactory.decodeStream(bis);
					bis.close();
					
					cambiable.setImageBitmap(bitmap);
				}

			} catch (IOException e) {
				e.printStackTrace();
				}
				
			c.close();
				
			}
			else
			{
				toast("Selecciona una imagen de galeria").show();
			}




	}

	public boolean onContextItemSelected(MenuItem item)
	{
		
		// Any other item still returns true, which marks the selection as handled without doing
		// anything.
		if (item.getTitle().equals(galeria)){
			
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			code = SELECT_PICTURE;
			startActivityForResult(intent, code);
		}
		
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Imagen de fondo");
		menu.add(0, v.getId(), 0, galeria);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		switch (requestCode)
		{
			case SELECT_PICTURE:
				// Picker cancelled: nothing was returned
				if (imageReturnedIntent == null || imageReturnedIntent.getData() == null)
					break;

				Uri selectedImage = imageReturnedIntent.getData();
			
				try {
				
					// The stream is opened before the table is written, so a URI that cannot be
					// opened throws into the catch and leaves the stored path unchanged.
					InputStream imageStream = getContentResolver().openInputStream(selectedImage);
					
					// Img holds at most one row, with id '1': an empty table gets it inserted,
					// otherwise that row's path is replaced, so the first pick inserts and every
					// later pick updates.
					Cursor contar = db.rawQuery(" SELECT path FROM Img", null);																
					int cuentas = contar.getCount();
					contar.close();
					
					if(cuentas == 0)
					{
						db.execSQL("INSERT INTO Img (id, path) VALUES ('1', ?)", new Object[]{selectedImage.toString()});
						toast("Insertada").show();
					}
					else if (cuentas>0)
					{
						db.execSQL("UPDATE Img SET path=? WHERE id='1'", new Object[]{selectedImage.toString()});
						toast("Imagen Actualizada").show();
					}
				
				BufferedInputStream bis = new BufferedInputStream(imageStream);
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
				
				cambiable.setImageBitmap(bitmap);
				
				} catch (IOException e1) {
					e1.printStackTrace();
			}
	
		}
		
    }

	/**
	 * Builds a long-duration toast on the application context and returns it without showing it.
	 */
	public Toast toast(String texto)
	{
		Toast efe = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
		return efe;
	}


	/**
	 * Runs the background server check; validaConexion and revisaEventos both use urlfinal, but
	 * only validacion is examined afterwards.
	 */
	private class tareaAsynk2 extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			WSConexion validar = new WSConexion();
			validacion = validar.validaConexion(urlfinal);
			revisaeventos = validar.revisaEventos(urlfinal,cadena);

		return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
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
				try {
					// Any reply other than "true" sends the user to HostConfiguracion with
					// valid=true and closes this screen; a null reply makes equals throw, and the
					// catch shows the error text instead.
					if(validacion.equals("true"))
					{
					}
					else if(!(validacion.equals("true")))
					{
						Intent a = new Intent(MainActivity.this, HostConfiguracion.class);
						a.putExtra("valid", true);
						startActivity(a);
						finish();
					}
				} catch (Exception e) {
					toast("Ha ocurrido un error"+e.toString()).show();
				}
			}
		}

		@Override
		protected void onCancelled() 
		{

		}


	}

	/**
	 * Runs the licence check on each tap of the enter image; the three licence values come from
	 * the "Licenciamiento" preferences and are empty strings when absent.
	 */
	private class tareaAsynk3 extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{

			licenciamiento = getSharedPreferences("Licenciamiento", Context.MODE_PRIVATE);
			dato1 = licenciamiento.getString("dato1", "");
			dato2 = licenciamiento.getString("dato2", "");
			dato3 = licenciamiento.getString("dato3", "");

			WSConexion validalic = new WSConexion();
			validaLicencia = validalic.validaLicencia(urlfinal, dato1, dato2, dato3, conseguirMAC());

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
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

				// Replies "0" and "1" both open HostConfiguracion without finishing this screen,
				// "2" continues to login, and any other non-null reply does nothing.
				if(validaLicencia.equals("0")){
					toast("Dispositivo no v\u00e1lido").show();
					Intent config = new Intent(MainActivity.this, HostConfiguracion.class);
					config.putExtra("valid", true);
					startActivity(config);
					lic = false;
				}
				else if(validaLicencia.equals("1")){
					toast("Licencia no v\u00e1lida").show();
					Intent config = new Intent(MainActivity.this, HostConfiguracion.class);
					config.putExtra("valid", true);
					startActivity(config);
					lic = false;
				}

				else if(validaLicencia.equals("2"))
				{
					// The text fields are read here on the UI thread into usr and pswd, which
					// tareaAsynk's background step then uses.
					usr = usu.getText().toString();
					pswd = pass.getText().toString();
					tareaAsynk tarea = new tareaAsynk();
					tarea.execute();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}



	/**
	 * Turns the Wi-Fi MAC into a 15-character string: colons are dropped and each hex letter a to
	 * f, in either case, becomes 10 to 15, then the result is left-padded with zeros or cut to its
	 * first 15 characters.
	 */
	public String conseguirMAC() 
	{
		WifiManager wifiMan = (WifiManager) MainActivity.this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();

		maca = wifiInf.getMacAddress();


		// When no MAC is reported, this message text goes through the same substitutions and
		// truncation, so the result is then not all digits.
		if(maca==null){
			maca="El dispositivo no tiene mac address o ha sido deshabilitada";
		}



		final String MacAdress = maca.replace(":", "").replace("a", "10").replace("b", "11").replace("c", "12").replace("d", "13").replace("e", "14").replace("f", "15").replace("A", "10").replace("B", "11").replace("C", "12").replace("D", "13").replace("E", "14").replace("F", "15");
		String finalMac="";

		// Example: 02:00:00:00:00:0a becomes 0200000000010 (13 characters) and is padded to
		// 000200000000010; longer results, which letters easily cause, keep only their first 15
		// characters.
		if (MacAdress.length() < 15) {


			finalMac = MacAdress; 
			do {
				finalMac = "0" +finalMac;
			} while(finalMac.length()<15);
		}
		else{
			finalMac = MacAdress.substring(0, 15);
		}
		return finalMac;
	}


	/**
	 * Runs the login step, started only after a "2" licence reply; the background part fetches the
	 * user-validation XML into validacion and the profile list into perfilesObtenidos.
	 */
	private class tareaAsynk extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
				WSConexion validar = new WSConexion();
				validacion = validar.ValidaUsuario(usr, pswd, urlfinal,cadena);

			WSConexion perfiles = new WSConexion();
			perfilesObtenidos = perfiles.ObtienePerfiles(urlfinal, cadena);

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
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
				try {
					// This exact server error text from ObtienePerfiles is shown as it is and
					// stops the login; a null reply throws and reaches the outer catch.
					if(perfilesObtenidos.equals("Error del servidor, por favor reintente mas tarde"))
					{
						toast(perfilesObtenidos).show();
					}
					else
					{
						try {
							MetodosDOM login = new MetodosDOM();
							Document validar = login.xmlDOM(validacion);


							Element root = validar.getDocumentElement();

							// Takes attribute 0 of each usuario element as codigo and attribute 1
							// as perfil; with several elements the last one wins.
							items = root.getElementsByTagName("usuario");
							for(int i = 0; i <items.getLength(); i++){
								Node item =items.item(i);
								NamedNodeMap attributes2 = item.getAttributes();
								Attr atricodigo = (Attr)attributes2.item(0);
								Attr atriperfil = (Attr)attributes2.item(1);

								codigo=atricodigo.getValue();
								perfil=atriperfil.getValue();



							}

							MetodosDOM parseperfiles = new MetodosDOM();
							Document perfiles = parseperfiles.xmlDOM(perfilesObtenidos);


							Element root2 = perfiles.getDocumentElement();
							items2 = root2.getElementsByTagName("perfil");
							for(int i = 0; i <items2.getLength(); i++){
								Node item =items2.item(i);
								NamedNodeMap attributes2 = item.getAttributes();
								Attr atricodigos2 = (Attr)attributes2.item(0);
								Attr atriperfil2 = (Attr)attributes2.item(1);

								perfil2=atriperfil2.getValue();
								codigo2=atricodigos2.getValue();

								// Each perfil element adds its attribute 0 as a code and its
								// attribute 1 as a name at the same index, keeping the two lists
								// aligned for the lookup below.
								arraycodigos.add(i, codigo2);
								arrayperfiles.add(i, perfil2);



							}

							// indexOf returns -1 when perfil is not among the codes. get then
							// throws, and the inner catch shows the retry toast. It is read only
							// after codigo is checked, since an unknown user has no profile.
							int num = arraycodigos.indexOf(perfil);

							db= usdbh.getWritableDatabase();

							// Codes "2" and "1" are the no-such-user and wrong-password replies;
							// any other code counts as a valid login and goes on to the profile
							// check.
							if(codigo.equals("2"))
							{
								toast("No existe el usuario").show();
							}
							else if (codigo.equals("1"))
							{
								toast("La contraseña es incorrecta").show();
							}

							else if(arrayperfiles.get(num).equals(usuario) || arrayperfiles.get(num).equals("SUPERUSUARIO"))
							{
								// Usu holds the current-user record: an empty table gets a new
								// row, otherwise the row with this codigo is updated; either way
								// the fields are cleared and HostMesas replaces this screen.
								c = db.rawQuery("SELECT codigo, perfil FROM Usu", null);
								int registros=c.getCount();
								c.close();

								if(db != null && registros==0)
								{
									db.execSQL("INSERT INTO Usu (codigo, perfil) VALUES (?, ?)", new Object[]{codigo, perfil});
									usu.setText("");
									pass.setText("");
									Intent a = new Intent(MainActivity.this, HostMesas.class);
									startActivity(a);
									finish();
								}
								else
								{
									db.execSQL("UPDATE Usu SET perfil=? WHERE codigo=?", new Object[]{perfil, codigo});
									usu.setText("");
									pass.setText("");
									Intent a = new Intent(MainActivity.this, HostMesas.class);
									startActivity(a);
									finish();
								}
							}
							else
							{
								toast("Este usuario no tiene permisos para utilizar la aplicación").show();
							}

						} catch (Exception e) {
							toast("Error reintente por favor").show();
						}}

				} catch (Exception e) {
					toast("Ha ocurrido un error"+e.toString()).show();
				}	
			}
		}

		@Override
		protected void onCancelled()
		{
		
		}

	
	}

}
