/*
 * Walks the app from its launcher activity through each screen it moves on to by itself, then
 * prints the visible texts of the screen where it stops. The ServicioWeb address is saved before
 * anything is built. Each screen is built and given time for background results to reach the main
 * thread. The walk follows the next started activity only when the current screen is finishing.
 */
package soft.pacific.ps_host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioWeb;

/**
 * The start, kept out of the normal test run: mvn test -Dtest=Arranque. It starts the web-service
 * stand-in on loopback, saves its address under "Configuracion", launches the app's launcher
 * activity under Robolectric and prints the screen it lands on with the texts that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServicioWeb servicio = new ServicioWeb(Paths.get("stubs/servicio/datos.txt"));
		Application app = RuntimeEnvironment.getApplication();
		// Saved before the first activity is built, so the first screen already finds an address
		// when it is created.
		app.getSharedPreferences("Configuracion", Context.MODE_PRIVATE).edit()
				.putString("URLWebServices", servicio.iniciar()).commit();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity pantalla = null;
		while (intent != null) {
			pantalla = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			// Twenty rounds of a 100 ms sleep followed by a main-looper idle give background work
			// about two seconds to post its results.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			// The walk ends when the screen stays open, and also when a finishing screen started
			// nothing, because getNextStartedActivity then gives null.
			intent = pantalla.isFinishing() ? shadowOf(pantalla).getNextStartedActivity() : null;
		}
		System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
		imprimir(pantalla.getWindow().getDecorView());
		System.out.println("Último aviso: " + ShadowToast.getTextOfLatestToast());
		servicio.detener();
	}

	/**
	 * A hidden view is skipped together with all its children. Any TextView, including buttons and
	 * edit fields, prints its text, or its hint in brackets when the text is empty. An ImageView
	 * prints only when it has a content description. Other groups are walked in child order.
	 */
	static void imprimir(View vista) {
		if (vista.getVisibility() != View.VISIBLE) return;
		if (vista instanceof TextView) {
			TextView texto = (TextView) vista;
			System.out.println("  " + vista.getClass().getSimpleName() + ": "
					+ (texto.length() > 0 ? texto.getText() : "[" + texto.getHint() + "]"));
		} else if (vista instanceof ImageView && vista.getContentDescription() != null) {
			System.out.println("  ImageView: " + vista.getContentDescription());
		} else if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				imprimir(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
