package soft.pacific.ps_host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioWeb;

/**
 * Starts the web-service stand-in on loopback for each test. AsyncTasks run their background part
 * at once, and their results wait on the main looper until idle() runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServicio {

	ServicioWeb servicio;
	String url;

	@Before
	public void iniciarServicio() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servicio = new ServicioWeb(Paths.get("stubs/servicio/datos.txt"));
		url = servicio.iniciar();
	}

	@After
	public void detenerServicio() {
		servicio.detener();
	}

	/** Saves the service address and the user profile, as the configuration screen does. */
	void configurar(String usuario) {
		config().edit().putString("URLWebServices", url).putString("Usuario", usuario)
				.putString("Cadena", "DataBase='host';DataSource=local;Port=1;User=u;Password=p").commit();
	}

	/** Leaves a Usu row with this profile code, as a login does. */
	void sesion(String perfil) {
		base().execSQL("INSERT INTO Usu (codigo, perfil) VALUES ('0', ?)", new Object[]{perfil});
	}

	static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
	}

	static SQLiteDatabase base() {
		return new ComandasBD(RuntimeEnvironment.getApplication(), "DBComanda", null, 8).getWritableDatabase();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		T actividad = Robolectric.buildActivity(clase, intent).setup().get();
		idle();
		return actividad;
	}

	static void escribir(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	/** Lets the content resolver serve a picture at uri, as the gallery does. */
	static void imagen(Activity a, Uri uri) throws IOException {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/mesa_vacia.png"));
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
	}

	/** Long-press on v: the activity builds its context menu, and the item with this title is picked. */
	static void elegir(Activity a, View v, String titulo) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, v, null);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(titulo)) {
				a.onContextItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("No menu item " + titulo);
	}

	/** The next activity that a started, checked to be of the class given. */
	static Intent siguiente(Activity a, Class<?> clase) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		org.junit.Assert.assertEquals(clase.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
