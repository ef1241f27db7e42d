/*
 * Lets the user create, update or cancel an event through a web service, and pick the event's
 * image from the gallery, recording the picked URI in a local SQLite table. onCreate reads
 * settings from the "Configuracion" preferences and the launching intent's extras. Without an "id"
 * extra it asks the service for the next id (tareaAsynk); otherwise it fills the fields from the
 * extras and loads the image from its stored URI. The buttons start tareaAsynk2 (save),
 * tareaAsynk3 (update) or tareaAsynk4 (cancel). Each task calls WSConexion in the background and
 * keeps the raw XML reply in a field, then parses it in onPostExecute to toast a message and open
 * HostEventos.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EventoNuevo extends Activity {
/**
 * The siguienteid, cancelarevento, actualizarevento and guardarevento fields hold each task's raw
 * XML reply between doInBackground and onPostExecute. idfinal is the event id sent to the service.
 */
String siguienteid,cancelarevento,actualizarevento,guardarevento,idres,nombreres,fechares,horares,cargores;
String toleranciares,coverres,imagenres,idfinal,tol,cadena;
SQLiteDatabase db;
/**
 * Request code passed to startActivityForResult and checked again in onActivityResult.
 */
private static int SELECT_PICTURE = 2;
/**
 * Used both as the context-menu item title and as the text onContextItemSelected compares against,
 * so the two always match.
 */
String galeria ="Importar imagen desde la galeria";
/**
 * estatus comes from the "estatus" extra and stays 0 when that extra is absent.
 */
int code,estatus;
Bitmap bitmap;
ImageView imgevento;
TextView idevento;
EditText nombreevento,fechaevento,horaevento,toleranciaevento,coverevento,cargoxreservacionevento;
Document ID;
NodeList items;
String urlfinal;
Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
Uri selectedImage;
String path;
ComandasBD usdbh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evento_nuevo);
		
		idevento=(TextView)findViewById(R.id.idevento);
		imgevento=(ImageView)findViewById(R.id.imgevento);
		nombreevento=(EditText)findViewById(R.id.nombreevento);
		fechaevento=(EditText)findViewById(R.id.fechaevento);
		horaevento=(EditText)findViewById(R.id.horaevento);
		coverevento=(EditText)findViewById(R.id.cover);
		cargoxreservacionevento=(EditText)findViewById(R.id.cargoxreservacion);
		toleranciaevento=(EditText)findViewById(R.id.tolerancia);
		Button actualizar=(Button) findViewById(R.id.actualizar);
		Button btguardar=(Button) findViewById(R.id.btguardar);
		Button cancelar=(Button) findViewById(R.id.cancelar);
		
		// Any key missing from the preferences yields the literal "Default".
		SharedPreferences config=getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
	    urlfinal=config.getString("URLWebServices", "Default");
	    tol=config.getString("ToleranciaReservacion", "Default");
	    cadena=config.getString("Cadena", "Default");
	    toleranciaevento.setText(tol);
	    
	    usdbh = new ComandasBD(this, "DBComanda", null, 8);
		imgevento.setImageResource(R.drawable.insertar);
		registerForContextMenu(imgevento);
		path=null;
		
		// With no extras, bun is null; the NullPointerException is swallowed below, leaving idres
		// null so the new-event path runs.
		Bundle bun= getIntent().getExtras();
		try 
		{
			idres=bun.getString("id");
			nombreres=bun.getString("nombre");
			fechares=bun.getString("fecha");
			horares=bun.getString("hora");
			coverres=bun.getString("cover");
			imagenres=bun.getString("imagen");
			estatus=bun.getInt("estatus");
			cargores=bun.getString("cargo");
			toleranciares=bun.getString("tolerancia");
		}
		
		catch (Exception e) 
		{		
		}
		
		// Statuses 1 and 2 disable all three buttons; any other value leaves them enabled.
		switch (estatus) {
			case 1:
				actualizar.setEnabled(false);
				btguardar.setEnabled(false);
				cancelar.setEnabled(false);
			break;
			case 2:
				actualizar.setEnabled(false);
				btguardar.setEnabled(false);
				cancelar.setEnabled(false);
			break;
			default:
			break;
		}
	
		// A null id means a new event, so the next id is fetched from the service instead of being
		// filled in from extras.
		if(idres==null)
		{
			tareaAsynk tarea=new tareaAsynk();
			tarea.execute();
		}
		else 
		{
			db = usdbh.getWritableDatabase();
			idevento.setText(idres);
			nombreevento.setText(nombreres);
			fechaevento.setText(fechares);
			horaevento.setText(horares);
			coverevento.setText(coverres);
			cargoxreservacionevento.setText(cargores);
			toleranciaevento.setText(toleranciares);
			// path keeps the image URI string from the extras; tareaAsynk3 sends it when no new
			// image is picked here.
			path=imagenres;
			
			if(db!=null)
			{
				try {
				   if(path == null) toast("Selecciona una imagen").show();
					
			   else {
				   // Decodes the stored content URI into the ImageView; on IOException only the
				   // stack trace is printed and the placeholder image stays.
				   InputStream imageStream = getContentResolver().openInputStream(Uri.parse(path));
				   BufferedInputStream bis = new BufferedInputStream(imageStream);        
				   bitmap=BitmapFactory.decodeStream(bis);
				   bis.close();
				   imgevento.setImageBitmap(bitmap);
			   }	
			   } catch (IOException e) {
					e.printStackTrace();
				}
			}else toast("Selecciona una imagen de galeria").show();
			db.close();
		}
		
		cancelar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
            {	
				// Cancelling needs name, date and time to be non-empty; it runs tareaAsynk4
				// against the displayed id.
				if (nombreevento.getText().length() == 0||fechaevento.getText().length() == 0||horaevento.getText().length() == 0) 
	    		{
	    			toast("Debe de existir el evento para poder eliminarlo").show();
	    		}
	    		else 
	    		{
	    			tareaAsynk4 tarea=new tareaAsynk4();
	    			tarea.execute();
	    		}
            }
		});
		
		btguardar.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View arg0) 
              {	
				  // Saving requires name, date, time, cover and tolerance; the
				  // charge-per-reservation field may be empty.
				  if (nombreevento.getText().length() == 0||fechaevento.getText().length() == 0||
						  horaevento.getText().length() == 0||coverevento.getText().length() == 0||
						  toleranciaevento.getText().length() == 0) 
			    		{
			    			toast("Hay campos vacios").show();
			    		}
			    		else 
			    		{
			    			try
			    			{
			    				// Only checks the formats: "05/03/2024" and "21:30" give
			    				// "20240305" and "2130". Missing ':' or '/' throws
			    				// ArrayIndexOutOfBoundsException, which is caught below, and
			    				// tareaAsynk2 recomputes the date itself.
			    				String[] horasplit = horaevento.getText().toString().split(":");
			    		    	String[] fechasplit = fechaevento.getText().toString().split("/");
			    			    String h1=horasplit [0];
			    			    String h2=horasplit [1];
			    			    String fd=fechasplit [0];
			    			    String fm=fechasplit [1];
			    			    String fa=fechasplit [2];
			    			    String fechafin=fa+fm+fd;
			    			    String horafin=h1+h2;
			    			    toast(fechafin+horafin);
			    			    tareaAsynk2 tarea=new tareaAsynk2();
				    			tarea.execute();	    			
			    			}
			    			catch (Exception e)
			    			{
			    				toast("El formato de fecha o/y la hora es invalido, el formato de la fecha" +
			    						" debe de ser dd/mm/aaaa y el de la hora hh:mm").show();
			    			}
			    		}			    		  
              }
		});
		
		actualizar.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View arg0) 
              {	
				  if (nombreevento.getText().length() == 0||fechaevento.getText().length() == 0||
				      horaevento.getText().length() == 0||coverevento.getText().length() == 0||
				      toleranciaevento.getText().length() == 0) 
	    		{
	    			toast("Hay campos vacíos").show();
	    		}
	    		else 
	    		{
	    			tareaAsynk3 tarea=new tareaAsynk3();
	    			tarea.execute();	   
	    		}
              }
		});
		
		// The name is empty only for a new event, so that case shows just the save button; an
		// existing event shows update and cancel instead.
		if(nombreevento.getText().length()==0)
		{
			actualizar.setVisibility(Button.INVISIBLE);
			cancelar.setVisibility(Button.INVISIBLE);
		}
		else
		{
			btguardar.setVisibility(Button.INVISIBLE);
		}
	}
	
	@Override
	   public boolean onContextItemSelected(MenuItem item)
	   {
		// Only the gallery item opens the image picker; any other item still returns true.
		if(item.getTitle().equals(galeria))
			{
			   intent=new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			   code=SELECT_PICTURE;
			   startActivityForResult(intent, code);
			}
		return true;	
		}
	   
		
	
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
	   { 
		 super.onCreateContextMenu(menu, v, menuInfo);
		 menu.setHeaderTitle("Imagen del evento");
		 // The item id is the long-pressed view's id, registered on imgevento in onCreate.
		 menu.add(Menu.NONE, v.getId(), Menu.NONE, galeria);
	   }
	 protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	   {    
	       super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	       // No data comes back when the picker is cancelled
	       if (requestCode == SELECT_PICTURE && imageReturnedIntent != null) 
	       {
	          selectedImage = imageReturnedIntent.getData();
	          try 
	          {
	        	  InputStream imageStream = getContentResolver().openInputStream(selectedImage);
	              db = usdbh.getWritableDatabase();		    	
	          	  String indice = "1";
	              if (db != null) 
	              {
	            	  // The new Img id is one more than the id in the last row returned; on an
	            	  // empty table it is 1.
	            	  Cursor c = db.rawQuery(" SELECT id FROM Img", null);
	            	  // Example: if the last row has id "4", the new row gets "5". A non-numeric
	            	  // id throws and ends in the unsupported-format toast.
	            	  boolean ultimo = c.moveToLast();
	            	  if (ultimo) 
	            	  {
	            		  int cont = Integer.parseInt(c.getString(0));
	            	      indice = Integer.toString(cont + 1);
	            	  }
	            	  c.close();
	            	  // Stores the picked content URI as a string. This row is written before the
	            	  // image is decoded below.
	            	  db.execSQL("INSERT INTO Img (id, path) VALUES (?, ?)", new Object[] { indice, String.valueOf(selectedImage) });
	            	  toast("Insertado").show();
	            	  db.close();
	              }else toast("Error");
	              
	              // The stream was opened before the database work and is decoded and closed only
	              // here.
	              BufferedInputStream bis = new BufferedInputStream(imageStream);        
				  bitmap=BitmapFactory.decodeStream(bis);
				  bis.close();
				  imgevento.setImageBitmap(bitmap); 
	                     
	          } 
	            catch (Exception e) 
	            {
	                toast("Imagen con formato no soportado").show();
	            } 
	       }
	   }
	
	/**
	 * Returns the Toast without showing it; callers must call show().
	 */
	public Toast toast(String texto) 
	    {
	    	Toast efe=Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
	   	    return efe;
	    }

private class tareaAsynk4 extends AsyncTask<Void,Integer,Boolean >
{
	@Override
	protected Boolean doInBackground(Void... arg0) 
	{
		// Runs off the UI thread; the reply is kept in cancelarevento for onPostExecute.
		WSConexion cancelarev= new WSConexion();
		String id=idevento.getText().toString();
		cancelarevento=cancelarev.cancelaEvento(id, urlfinal,cadena);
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
			try
			{
				MetodosDOM parseevento= new MetodosDOM();
				Document respuesta = parseevento.xmlDOM(cancelarevento);
		    	Element root = respuesta.getDocumentElement();
		    	items = root.getElementsByTagName("cancelarEvento");
		        String men="";
		    	for(int i=0;i<items.getLength();i++)
		    	{
		    		// The message is attribute index 1 of each cancelarEvento element. With
		    		// several elements the last one wins, and with none an empty toast is shown.
		    		Attr mensaje = (Attr) items.item(i).getAttributes().item(1);
		    	    men=mensaje.getValue();
		    	}
		    	toast(men).show();
		    	// Goes back to the event list and closes this screen.
		    	Intent a=new Intent(EventoNuevo.this,HostEventos.class);
			    startActivity(a);
			    finish();
			}
			catch (Exception e)
			{
				// Covers a null or malformed reply as well as a missing attribute.
				toast("Ha ocurrido un error"+e.toString()).show();
			}
		}	
	}
	
}

private class tareaAsynk3 extends AsyncTask<Void,Integer,Boolean >
{
	@Override
	protected Boolean doInBackground(Void... arg0) 
	{
		WSConexion actualizarev= new WSConexion();
		// Overwrites idfinal with the displayed id, so the update targets the event passed in
		// through the extras.
		idfinal=idevento.getText().toString();
	    String nombre=nombreevento.getText().toString();
		String fecha=fechaevento.getText().toString();
		String hora=horaevento.getText().toString();
		String tolerancia=toleranciaevento.getText().toString();
		String cover=coverevento.getText().toString();
		String cargoxreservar=cargoxreservacionevento.getText().toString();
		// An image picked on this screen is sent; otherwise the event's own image (path).
		String imagen=selectedImage != null ? ""+selectedImage : path;
		
		String[] fechasplit = fecha.split("/");
		// A date without its two '/' is not sent; onPostExecute says so.
		if (fechasplit.length < 3) return false;
	    String fd=fechasplit [0];
	    String fm=fechasplit [1];
	    String fa=fechasplit [2];
	    // Turns "dd/mm/aaaa" into aaaammdd, e.g. "05/03/2024" becomes "20240305". The hour is sent
	    // exactly as typed, unlike in tareaAsynk2.
	    String fechafin=fa+fm+fd;
	    
		actualizarevento=actualizarev.actualizarEvento(idfinal,nombre, fechafin, hora, tolerancia, cover, cargoxreservar, imagen, urlfinal,cadena);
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
			try
			{
				MetodosDOM parseevento= new MetodosDOM();
				Document respuesta = parseevento.xmlDOM(actualizarevento);
		    	Element root = respuesta.getDocumentElement();
		    	items = root.getElementsByTagName("actualizarEvento");
		        String men="";
		    	for(int i=0;i<items.getLength();i++)
		    	{
		    		// Same reply layout as cancel: the last actualizarEvento element's attribute
		    		// index 1 is the message.
		    		Attr mensaje = (Attr) items.item(i).getAttributes().item(1);
		    	    men=mensaje.getValue();
		    	}
		    	toast(men).show();
		    	// Unlike the save and cancel tasks, this does not call finish() after opening
		    	// HostEventos.
		    	Intent a=new Intent(EventoNuevo.this,HostEventos.class);
			    startActivity(a);		    	
			}
			catch (Exception e)
			{
				toast("Ha ocurrido un error"+e.toString()).show();
			}
		}	
		else
		{
			toast("El formato de fecha o/y la hora es invalido, el formato de la fecha" +
					" debe de ser dd/mm/aaaa y el de la hora hh:mm").show();
		}
	}
}

private class tareaAsynk2 extends AsyncTask<Void,Integer,Boolean >
{
	@Override
	protected Boolean doInBackground(Void... arg0) 
	{
		WSConexion nuevoevento= new WSConexion();
		String nombre=nombreevento.getText().toString();
		String fecha=fechaevento.getText().toString();
		// Seconds are appended, so "21:30" is sent as "21:30:00".
		String hora=horaevento.getText().toString()+":00";
		String tolerancia=toleranciaevento.getText().toString();
		String cover=coverevento.getText().toString();
		String cargoxreservar=cargoxreservacionevento.getText().toString();
		// String concatenation makes this the text "null" when no image was picked on this screen.
		String imagen=""+selectedImage;
		
		String[] fechasplit = fecha.split("/");
	    String fd=fechasplit [0];
	    String fm=fechasplit [1];
	    String fa=fechasplit [2];
	    String fechafin=fa+fm+fd;
	    
		// idfinal is the id parsed from tareaAsynk's reply, so the save sends it only after that
		// task has finished.
		guardarevento=nuevoevento.guardarEvento(idfinal,nombre, fechafin, hora, tolerancia, cover, cargoxreservar, imagen, urlfinal,cadena);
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
			try
			{
				MetodosDOM parseevento= new MetodosDOM();
				Document respuesta = parseevento.xmlDOM(guardarevento);
		    	Element root = respuesta.getDocumentElement();
		    	items = root.getElementsByTagName("guardaEvento");
		        String men="";
		    	for(int i=0;i<items.getLength();i++)
		    	{
		    		// The message is attribute index 1 of the last guardaEvento element, or an
		    		// empty string if there is none.
		    		Attr mensaje = (Attr) items.item(i).getAttributes().item(1);
		    	    men=mensaje.getValue();
		    	}
		    	toast(men).show();
		    	Intent a=new Intent(EventoNuevo.this,HostEventos.class);
			    startActivity(a);
			    finish();
			}
			catch (Exception e)
			{
				toast("Ha ocurrido un error"+e.toString()).show();
			}
		}	
	}
}

private class tareaAsynk extends AsyncTask<Void,Integer,Boolean >
{
	@Override
	protected Boolean doInBackground(Void... arg0) 
	{
		WSConexion sigid= new WSConexion();
		// Asks the service for the next free event id; the reply is parsed in onPostExecute.
		siguienteid=sigid.siguienteId(urlfinal,cadena);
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
			try
			{
				MetodosDOM parseevento= new MetodosDOM();
				ID = parseevento.xmlDOM(siguienteid);
		    	Element root = ID.getDocumentElement();
		    	items = root.getElementsByTagName("IdEvento");
		    	for(int i=0;i<items.getLength();i++)
		    	{
		    		// The id is attribute index 0 of each IdEvento element; the last element wins.
		    		Attr id = (Attr) items.item(i).getAttributes().item(0);
		    	    idfinal=id.getValue();	
		    	}
		    	// Shown with an "Id: " prefix, while idfinal keeps the bare value for tareaAsynk2.
		    	idevento.setText("Id: "+idfinal);		    	
			}
			catch (Exception e)
			{
				toast("Ha ocurrido un error"+e.toString()).show();
			}
		}	
	}
}
}
