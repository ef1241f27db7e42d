/*
 * Covers what happens at launch in MainActivity, the licence screen and HostConfiguracion. Without
 * a saved address, the login closes and opens the configuration with its navigation disabled; with
 * one, it stays open. The login button runs into the licence check, which the service rejects. So
 * the user-login tests start the activity's inner task directly by reflection. Results are read
 * from the "Configuracion" and "Licenciamiento" preferences and from the local Usu and Img tables.
 */
package soft.pacific.ps_host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 1 to 5: start, login background, login behind the licence, licence screen, configuration. */
public class InicioTest extends ConServicio {

	@Test
	public void elInicioSinServicioAbreLaConfiguracionBloqueada() {
		// configurar is not called here, so no service address is saved.
		MainActivity login = abrir(MainActivity.class, null);
		assertTrue(login.isFinishing());
		HostConfiguracion conf = abrir(HostConfiguracion.class, siguiente(login, HostConfiguracion.class));
		assertFalse(conf.findViewById(R.id.mesas).isEnabled());
		assertFalse(conf.findViewById(R.id.reservaciones).isEnabled());
		assertFalse(conf.findViewById(R.id.eventos).isEnabled());
	}

	@Test
	public void elInicioConServicioSeQuedaEnElLogin() {
		configurar("GERENTE");
		MainActivity login = abrir(MainActivity.class, null);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void laImagenDeLaGaleriaQuedaGuardadaYSeMuestraAlVolver() throws Exception {
		configurar("GERENTE");
		MainActivity login = abrir(MainActivity.class, null);
		// Two picks in a row leave a single Img row holding the second URI: the login picture
		// replaces the earlier row.
		for (String imagen : new String[]{"content://media/external/images/media/1", "content://media/external/images/media/2"}) {
			Uri uri = Uri.parse(imagen);
			imagen(login, uri);
			// The context-menu item is built by hand, carrying the picture view's id and the title
			// the activity compares.
			RoboMenuItem item = new RoboMenuItem(R.id.cambiable);
			item.setTitle("Importar imagen desde la galeria");
			login.onContextItemSelected(item);
			ShadowActivity.IntentForResult pedido = shadowOf(login).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pedido.intent.getAction());
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pedido.intent.getData());
			shadowOf(login).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(uri));
		}
		assertEquals("Imagen Actualizada", toast());
		Cursor img = base().rawQuery("SELECT id, path FROM Img", null);
		assertEquals(1, img.getCount());
		img.moveToFirst();
		assertEquals("content://media/external/images/media/2", img.getString(1));

		// A fresh login screen loads the saved picture from Img.
		MainActivity otra = abrir(MainActivity.class, null);
		assertNotNull(((ImageView) otra.findViewById(R.id.cambiable)).getDrawable());
	}

	@Test
	public void entrarChocaConLaLicenciaYAbreLaConfiguracion() {
		configurar("GERENTE");
		MainActivity login = abrir(MainActivity.class, null);
		login.findViewById(R.id.entrar2).performClick();
		idle();
		// The licence check's rejection comes first, and the configuration is then opened with the
		// extra valid set to true.
		assertEquals("Licencia no v\u00e1lida", toast());
		assertTrue(siguiente(login, HostConfiguracion.class).getBooleanExtra("valid", false));
	}

	@Test
	public void trasLaLicenciaElUsuarioConSuPerfilEntraAMesas() throws Exception {
		configurar("GERENTE");
		// These credentials and their profiles come from the service's data file.
		MainActivity login = entrar("gerente", "gerente123");
		assertTrue(login.isFinishing());
		siguiente(login, HostMesas.class);
		Cursor usu = base().rawQuery("SELECT codigo, perfil FROM Usu", null);
		assertTrue(usu.moveToFirst());
		// The profile code the service gives gerente is stored in Usu.
		assertEquals("1", usu.getString(1));
	}

	@Test
	public void trasLaLicenciaLosRechazosNoAbrenNada() throws Exception {
		configurar("GERENTE");
		String[][] casos = {
				{"gerente", "mala", "La contrase\u00f1a es incorrecta"},
				{"nadie", "x", "No existe el usuario"},
				{"hostess", "hostess123", "Este usuario no tiene permisos para utilizar la aplicaci\u00f3n"}};
		for (String[] caso : casos) {
			MainActivity login = entrar(caso[0], caso[1]);
			assertEquals(caso[2], toast());
			assertFalse(login.isFinishing());
			assertNull(shadowOf(login).getNextStartedActivity());
		}
		// A rejected login leaves no Usu row, in any of the three cases.
		assertEquals(0, base().rawQuery("SELECT * FROM Usu", null).getCount());
	}

	/** Runs the login task that a licence reply of "2" starts, on typed credentials. */
	@SuppressWarnings("unchecked")
	private MainActivity entrar(String usuario, String password) throws Exception {
		MainActivity login = abrir(MainActivity.class, null);
		escribir(login, R.id.usu, usuario);
		escribir(login, R.id.pass, password);
		// The task reads usr and pswd. The test skips the button, so it fills them from the typed
		// fields itself.
		login.usr = login.usu.getText().toString();
		login.pswd = login.pass.getText().toString();
		// tareaAsynk is a non-static inner class, so its single constructor takes the enclosing
		// MainActivity. Renaming the class fails only at run time.
		Constructor<?> tarea = Class.forName(MainActivity.class.getName() + "$tareaAsynk").getDeclaredConstructors()[0];
		tarea.setAccessible(true);
		((AsyncTask<Void, Integer, Boolean>) tarea.newInstance(login)).execute();
		// The executor runs the background part inside execute(), and idle() then runs the result
		// on the main thread.
		idle();
		return login;
	}

	@Test
	public void laLicenciaRechazadaNoGuardaNada() {
		configurar("GERENTE");
		Licencia licencia = abrir(Licencia.class, null);
		escribir(licencia, R.id.edlicencia, "LIC-1");
		escribir(licencia, R.id.edcertificado, "CERT-1");
		escribir(licencia, R.id.edserie, "SERIE-1");
		licencia.findViewById(R.id.btnvalidacion).performClick();
		idle();
		assertEquals("Verifica los datos por favor", toast());
		assertFalse(licencia.isFinishing());
		// A refused licence writes nothing at all to "Licenciamiento".
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Licenciamiento", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void validarYGuardarLaConfiguracion() {
		HostConfiguracion conf = abrir(HostConfiguracion.class, null);
		Button guardar = conf.findViewById(R.id.guardar);
		EditText direccion = conf.findViewById(R.id.etURL);
		// Nothing is expected to answer on loopback port 1, so validation fails and the save
		// button stays disabled.
		direccion.setText("http://127.0.0.1:1/servicio");
		conf.findViewById(R.id.btvalidar).performClick();
		idle();
		assertFalse(guardar.isEnabled());

		direccion.setText(url);
		conf.findViewById(R.id.btvalidar).performClick();
		idle();
		assertTrue(guardar.isEnabled());
		Spinner perfiles = conf.findViewById(R.id.combo);
		// The profiles list is filled from the service's reply once the address validates.
		assertEquals(3, perfiles.getCount());

		direccion.setText("");
		// The address is checked before the tolerance, and nothing is saved until every check
		// passes.
		guardar.performClick();
		assertEquals("Introduce una direcci\u00f3n valida, si no la conoce contacte a su proveedor", toast());
		direccion.setText(url);
		guardar.performClick();
		assertEquals("Introduzca una tolerancia para las reservaciones.", toast());
		assertTrue(config().getAll().isEmpty());

		escribir(conf, R.id.etTolerancia, "15");
		escribir(conf, R.id.etbase, "host");
		escribir(conf, R.id.etdireccion, "local");
		escribir(conf, R.id.etpuerto, "1433");
		escribir(conf, R.id.etusr, "sa");
		escribir(conf, R.id.etcontra, "clave");
		// Position 1 is the profile saved as "GERENTE".
		perfiles.setSelection(1);
		guardar.performClick();
		assertEquals(url, config().getString("URLWebServices", null));
		assertEquals("15", config().getString("ToleranciaReservacion", null));
		assertEquals("GERENTE", config().getString("Usuario", null));
		// The connection string is assembled from the five database fields, and the port is also
		// kept on its own under "port".
		assertEquals("DataBase='host';DataSource=local;Port=1433;User=sa;Password=clave", config().getString("Cadena", null));
		assertEquals("1433", config().getString("port", null));
		assertTrue(conf.findViewById(R.id.rlicencia).isEnabled());
		// A second screen opened afterwards fills its profiles from the saved address, without
		// pressing validate.
		Spinner guardados = abrir(HostConfiguracion.class, null).findViewById(R.id.combo);
		assertEquals("reopening loads the profiles from the saved address", 3, guardados.getCount());

		conf.findViewById(R.id.mesas).performClick();
		siguiente(conf, HostMesas.class);
	}

	@Test
	public void elBotonMacMuestraElCodigoDelDispositivo() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:1a:2b:3c:4d:5e");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		HostConfiguracion conf = abrir(HostConfiguracion.class, null);
		conf.findViewById(R.id.btnMac).performClick();
		// This is the code the screen derives from the MAC set above.
		assertEquals("001102113124135", ((TextView) conf.findViewById(R.id.idispositivo)).getText().toString());
	}
}
