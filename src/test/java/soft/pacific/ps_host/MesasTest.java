/*
 * Covers the table map HostMesas, seating and unseating in AsignarMesa, and the waiting-list
 * screens. The waiting list lives in the local Registro table, with arrival stored in Tiempo as
 * minute of the day. Table states live on the service. HostMesas runs two java.util.Timers, so
 * each map opened through mapa is recorded and its timers are cancelled after the test.
 */
package soft.pacific.ps_host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 to 10: table map, seating, waiting list. */
public class MesasTest extends ConServicio {

	/**
	 * Maps opened in a test, so that pararTimers can stop their timers before the next test.
	 */
	private final List<HostMesas> abiertas = new ArrayList<>();

	@After
	public void pararTimers() {
		for (HostMesas m : abiertas) {
			m.timer.cancel();
			m.timer2.cancel();
		}
	}

	/**
	 * The profile code stored in Usu decides which options the map shows.
	 */
	private HostMesas mapa(String perfil) {
		configurar("GERENTE");
		sesion(perfil);
		HostMesas mesas = abrir(HostMesas.class, null);
		abiertas.add(mesas);
		return mesas;
	}

	/** The minute of the day, atras minutes ago. */
	private static int minutoDelDia(int atras) {
		// Calendar handles the wrap past midnight: at 00:05, ten minutes back is 23:55, which
		// gives 1435.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -atras);
		// For example, 14:30 gives 14 * 60 + 30 = 870.
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/** Inserts a waiting client that arrived at minute llegada of the day, and returns its Id. */
	private static String esperando(String nombre, String personas, int llegada) {
		// Cuentas is always '1', and the arrival minute is stored as text.
		base().execSQL("INSERT INTO Registro (Nombre, Personas, Cuentas, Tiempo) VALUES (?, ?, '1', ?)",
				new Object[]{nombre, personas, String.valueOf(llegada)});
		// Id grows with each insert, so max(Id) is the row just added.
		Cursor c = base().rawQuery("SELECT max(Id) FROM Registro", null);
		c.moveToFirst();
		return c.getString(0);
	}

	private static int imagen(View mesa) {
		// The resource id the shown drawable was created from.
		return shadowOf(((ImageView) mesa).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void elMapaDibujaLasMesasDelAreaElegida() throws Exception {
		HostMesas mesas = mapa("1");
		ScrollView mapa = mesas.findViewById(R.id.scroll);
		// Polls for up to about ten seconds until a timer fills the scroll view.
		for (int i = 0; i < 100 && mapa.getChildCount() == 0; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("the timer reloads the map before any area is picked", 1, mapa.getChildCount());
		assertNull(toast());

		// Picking an area from its context menu redraws the map for that area.
		elegir(mesas, mesas.findViewById(R.id.area), "Terraza");
		TableLayout tabla = (TableLayout) mapa.getChildAt(0);
		// The area's tables are laid out as one row of seven followed by a row of two.
		assertEquals(7, ((TableRow) tabla.getChildAt(0)).getChildCount());
		assertEquals(2, ((TableRow) tabla.getChildAt(1)).getChildCount());
		ViewGroup primera = (ViewGroup) ((TableRow) tabla.getChildAt(0)).getChildAt(0);
		assertEquals("Mesa 1 Cupo 4", ((TextView) primera.getChildAt(1)).getText().toString());
		// The first four tables have view ids 0 to 3, and the data gives them the empty, occupied,
		// reserved and joined images in that order.
		int[] estados = {R.drawable.mesa_vacia, R.drawable.mesa_ocupada, R.drawable.mesa_reservada, R.drawable.mesas_juntas};
		for (int i = 0; i < 4; i++) {
			assertEquals(estados[i], imagen(mesas.findViewById(i)));
		}

		// A reserved table only shows a message, while an empty one opens AsignarMesa with its
		// state, id and capacity.
		mesas.findViewById(2).performClick();
		assertEquals("Para ver esta reservacion dirígase a la pestaña ''Reservaciones''", toast());
		mesas.findViewById(0).performClick();
		Bundle extras = siguiente(mesas, AsignarMesa.class).getExtras();
		assertEquals("0", extras.getString("estado"));
		assertEquals("1", extras.getString("idmesa"));
		assertEquals("4", extras.getString("cupo"));
	}

	@Test
	public void laTiraDeEsperaAvanzaRetrocedeYDaLaVuelta() {
		esperando("Ana", "2", 0);
		esperando("Luis", "4", 0);
		esperando("Eva", "3", 0);
		// Profile "1" is logged in, and every arrival time is 0.
		HostMesas mesas = mapa("1");
		TextView nombre = mesas.findViewById(R.id.nombre);
		View fwd = mesas.findViewById(R.id.fwd);
		View rew = mesas.findViewById(R.id.rew);
		String[] vistos = new String[4];
		for (int i = 0; i < 4; i++) {
			fwd.performClick();
			vistos[i] = nombre.getText().toString();
		}
		// Forward starts at the first client and wraps from the last back to the first.
		assertEquals("Ana Luis Eva Ana", String.join(" ", vistos));
		// Back from the wrapped Ana goes to Eva, so it wraps the other way too.
		rew.performClick();
		assertEquals("Eva", nombre.getText().toString());
		rew.performClick();
		assertEquals("Luis", nombre.getText().toString());
	}

	@Test
	public void laConfiguracionSoloSeMuestraALosPerfilesCeroYUno() {
		assertEquals(View.VISIBLE, mapa("0").findViewById(R.id.configuracion).getVisibility());
		// Clears the first login, so the second map reads profile "2" alone.
		base().execSQL("DELETE FROM Usu");
		assertEquals(View.GONE, mapa("2").findViewById(R.id.configuracion).getVisibility());
	}

	@Test
	public void alSalirDelMapaSusTimersSeDetienen() {
		configurar("GERENTE");
		sesion("1");
		// Built and destroyed at once, and not added to abiertas. java.util.Timer throws
		// IllegalStateException on schedule once it has been cancelled, so the throws show that
		// destroy cancelled both timers.
		HostMesas mesas = Robolectric.buildActivity(HostMesas.class).setup().destroy().get();
		for (Timer t : new Timer[]{mesas.timer, mesas.timer2}) {
			assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000));
		}
	}

	@Test
	public void elMenuCierraLaSesion() {
		HostMesas mesas = mapa("1");
		// The settings menu item logs out, opening the login and finishing the map.
		shadowOf(mesas).clickMenuItem(R.id.action_settings);
		siguiente(mesas, MainActivity.class);
		assertTrue(mesas.isFinishing());
	}

	/**
	 * Always table 1 with a capacity of 4. The horas extra is left empty.
	 */
	private static Intent asignar(String estado, String id, String nombre, String personas) {
		return new Intent().putExtra("estado", estado).putExtra("idmesa", "1").putExtra("cupo", "4").putExtra("id", id)
				.putExtra("nombre", nombre).putExtra("personas", personas).putExtra("cuenta", "1").putExtra("horas", "");
	}

	private String estadoDeLaMesaUno() {
		String mesas = new WSConexion().Obtienemesas("1", url, "");
		// Adding 10 skips the text c_estado=" and reads one character. This is the first table's
		// state in the reply, which these tests take to be table 1.
		return mesas.substring(mesas.indexOf("c_estado=\"") + 10).substring(0, 1);
	}

	@Test
	public void asignarRevisaCamposYCupoYQuitaAlClienteDeLaLista() {
		configurar("GERENTE");
		String id = esperando("Ana", "2", 0);
		AsignarMesa asignar = abrir(AsignarMesa.class, asignar("0", id, "", "2"));
		// nombre is still empty, so no table is assigned.
		asignar.findViewById(R.id.asignar).performClick();
		assertEquals("Hay campos vacíos", toast());
		escribir(asignar, R.id.nom, "Ana");
		// Five people do not fit a capacity of 4, and the table's state stays "0".
		escribir(asignar, R.id.per, "5");
		asignar.findViewById(R.id.asignar).performClick();
		assertEquals("La mesa no es lo suficientemente grande, por favor elija otra", toast());
		assertEquals("0", estadoDeLaMesaUno());

		// Four equals the capacity and is accepted.
		escribir(asignar, R.id.per, "4");
		asignar.findViewById(R.id.asignar).performClick();
		idle();
		assertEquals("Mesa Asignada a Ana", toast());
		assertEquals("1", estadoDeLaMesaUno());
		// Seating the client removes their row from Registro.
		assertEquals(0, base().rawQuery("SELECT * FROM Registro", null).getCount());
		siguiente(asignar, HostMesas.class);

		// An occupied table opens with assign disabled, and unseating sets its state back to "0".
		AsignarMesa ocupada = abrir(AsignarMesa.class, asignar("1", "", "", ""));
		assertFalse(ocupada.findViewById(R.id.asignar).isEnabled());
		ocupada.findViewById(R.id.desasignar).performClick();
		idle();
		assertEquals("Mesa desasignada", toast());
		assertEquals("0", estadoDeLaMesaUno());
	}

	@Test
	public void listaAsignarLlenaAsignarMesaConElClienteElegido() {
		// Arrived ten minutes ago. The shown wait is allowed to be one minute off in case the
		// clock ticks during the test.
		String id = esperando("Luis", "3", minutoDelDia(10));
		// The id extra is the table, passed on to AsignarMesa as idmesa.
		ListaAsignar lista = abrir(ListaAsignar.class, new Intent().putExtra("id", "6").putExtra("cupo", "2"));
		assertEquals(10, Integer.parseInt(((TextView) lista.findViewById(R.id.tvtiempo)).getText().toString().trim()), 1);
		elegir(lista, lista.findViewById(R.id.tvnombre), "Luis");
		Bundle extras = siguiente(lista, AsignarMesa.class).getExtras();
		assertEquals("6", extras.getString("idmesa"));
		assertEquals(id, extras.getString("id"));
		assertEquals("3", extras.getString("personas"));
		assertEquals("2", extras.getString("cupo"));
		assertEquals("0", extras.getString("estado"));
	}

	@Test
	public void laListaDeEsperaAbreAlClienteOUnRegistroNuevo() {
		String id = esperando("Eva", "2", minutoDelDia(75));
		ListadeEspera lista = abrir(ListadeEspera.class, null);
		assertEquals("Eva\n\n", ((TextView) lista.findViewById(R.id.tvnombre)).getText().toString());
		// A wait over an hour is shown as total minutes, 75, not as minutes past the hour.
		assertEquals("a wait over an hour", 75, Integer.parseInt(((TextView) lista.findViewById(R.id.tvtiempo)).getText().toString().trim()), 1);
		elegir(lista, lista.findViewById(R.id.tvnombre), "Eva");
		Bundle extras = siguiente(lista, PonerenListadeEspera.class).getExtras();
		assertEquals(id, extras.getString("id"));
		assertEquals("Eva", extras.getString("nombre"));

		ListadeEspera otra = abrir(ListadeEspera.class, null);
		otra.findViewById(R.id.rnuevo).performClick();
		// The new-record button opens the form with no extras.
		assertNull(siguiente(otra, PonerenListadeEspera.class).getExtras());
	}

	@Test
	public void ponerEnListaAgregaRechazaRepetidosYQuitaConConfirmacion() {
		PonerenListadeEspera nuevo = abrir(PonerenListadeEspera.class, null);
		nuevo.findViewById(R.id.agregar).performClick();
		assertEquals("Hay campos vacios", toast());
		escribir(nuevo, R.id.nom, "Ana");
		escribir(nuevo, R.id.per, "2");
		escribir(nuevo, R.id.cuen, "1");
		nuevo.findViewById(R.id.agregar).performClick();
		assertEquals("Cliente agregado", toast());
		Cursor fila = base().rawQuery("SELECT Id, Nombre, Tiempo FROM Registro", null);
		assertTrue(fila.moveToFirst());
		// A new client gets the current minute of the day as arrival.
		assertEquals(minutoDelDia(0), Integer.parseInt(fila.getString(2)), 1);
		String id = fila.getString(0);

		Intent abierto = new Intent().putExtra("id", id).putExtra("nombre", "Ana").putExtra("personas", "2").putExtra("cuenta", "1");
		// Built through a controller so it can be recreated later in the test.
		ActivityController<PonerenListadeEspera> control = Robolectric.buildActivity(PonerenListadeEspera.class, abierto).setup();
		PonerenListadeEspera repetido = control.get();
		repetido.findViewById(R.id.agregar).performClick();
		assertEquals("Este cliente ya está en la lista de espera", toast());
		assertEquals(1, base().rawQuery("SELECT * FROM Registro", null).getCount());

		repetido.findViewById(R.id.quitar).performClick();
		idle();
		// The activity is recreated between the tap on quitar and the confirmation, and the latest
		// dialog is then the one confirmed.
		control.recreate();
		idle();
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("El registro se ha quitado de la lista", toast());
		// Confirming deletes the client's row, leaving Registro empty.
		assertEquals(0, base().rawQuery("SELECT * FROM Registro", null).getCount());
	}
}
