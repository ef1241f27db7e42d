/*
 * Exercises the reservation screens under Robolectric against the web service at the inherited
 * url, and reads or writes the local Reservacion table directly through base(). Each test first
 * seeds data, either through WSConexion calls to the service or through local rows from
 * guardarLocal. It then opens an activity and acts on its views. Finally it checks toasts,
 * drawables, the extras of the next activity started, and what the service reply or the local
 * table holds afterwards. Dates go to the service as yyyyMMdd and appear on screen and in the
 * local table as dd/MM/yyyy, so each test keeps both spellings of a date in step.
 */
package soft.pacific.ps_host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11 to 14: reservation map, reservation form, stored reservations, search. */
public class ReservacionesTest extends ConServicio {

	/**
	 * Today's date as the screens show it, e.g. "24/12/2099"; compared with the date label and the
	 * extras passed between screens.
	 */
	private final String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
	/**
	 * The same date as the service takes it, e.g. "20991224"; used when events and reservations
	 * are created for today.
	 */
	private final String hoyWeb = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/**
	 * Returns the raw reply listing the reservations of one service date (yyyyMMdd). The second
	 * argument is empty, so no event is named; the tests only search the reply text for attribute
	 * values.
	 */
	private String reservaciones(String fecha) {
		return new WSConexion().mesasReservacion(fecha, "", url, "");
	}


	/**
	 * Inserts a local reservation row by position. Only client code, name, date (dd/MM/yyyy) and
	 * table vary; the others are fixed, such as 20:00 and 2 people, which the search test later
	 * reads back as "No. Personas: 2 Mesa: 1". The values must keep the table's column order.
	 */
	private static void guardarLocal(String cliente, String nombre, String fecha, String mesa) {
		base().execSQL("INSERT INTO Reservacion VALUES (?, ?, '5550000', ?, '20:00', '2', '2', 'Cena', 'Ninguna', ?, '4', 'Terraza', 'Cena de gala')",
				new Object[]{cliente, nombre, fecha, mesa});
	}

	@Test
	public void elMapaDeReservacionesMarcaLasReservadasYCambiaDeFecha() {
		configurar("GERENTE");
		sesion("1");
		WSConexion ws = new WSConexion();
		// Two events today; the first one is expected to be the spinner's initial choice.
		ws.guardarEvento("10", "Cena de hoy", hoyWeb, "20:00:00", "15", "100", "50", "", url, "");
		ws.guardarEvento("11", "Brindis de hoy", hoyWeb, "23:00:00", "15", "100", "50", "", url, "");
		// Reserves table 6 for event 10 only, so the map should mark it under "Cena de hoy" and
		// not under "Brindis de hoy".
		ws.guardarReservacion(hoyWeb, "10", "C001", "Ana Lopez", "5551234567", "20:00", "2", "Cumple", "Ventana", "6", url, "");
		HostReservaciones res = abrir(HostReservaciones.class, null);
		assertEquals(hoy, ((TextView) res.findViewById(R.id.tvfecha)).getText().toString());
		Spinner eventos = res.findViewById(R.id.speventos);
		assertEquals("Cena de hoy", eventos.getSelectedItem());
		Spinner areas = res.findViewById(R.id.combo);
		assertEquals("Terraza", areas.getSelectedItem());

		TableLayout mapa = (TableLayout) ((ScrollView) res.findViewById(R.id.svmapa)).getChildAt(0);
		TableRow fila = (TableRow) mapa.getChildAt(0);
		// The sixth cell of the first row is expected to hold table 6, the one reserved above.
		ImageView reservada = (ImageView) ((ViewGroup) fila.getChildAt(5)).getChildAt(0);
		assertEquals(R.drawable.mesa_reservada, shadowOf(reservada.getDrawable()).getCreatedFromResId());
		reservada.performClick();
		// A reserved table opens the form with habilita 1 and the stored client and event. A free
		// one, clicked next, opens it with habilita 0 and the table's own data instead.
		Bundle extras = siguiente(res, MostrarReservacion.class).getExtras();
		assertEquals(1, extras.getInt("habilita"));
		assertEquals("C001", extras.getString("idcliente"));
		assertEquals("Cena de hoy", extras.getString("nomevento"));
		assertEquals(hoy, extras.getString("fecha"));

		((ViewGroup) fila.getChildAt(0)).getChildAt(0).performClick();
		extras = siguiente(res, MostrarReservacion.class).getExtras();
		assertEquals(0, extras.getInt("habilita"));
		assertEquals("1", extras.getString("idmesa"));
		assertEquals("4", extras.getString("cupomax"));
		assertEquals("Terraza", extras.getString("area"));
		assertEquals("10", extras.getString("idevento"));
		assertEquals(hoy, extras.getString("fecha"));

		// Switching to the second event redraws the map, so the table layout is fetched again
		// rather than reusing the old reference.
		eventos.setSelection(1);
		idle();
		mapa = (TableLayout) ((ScrollView) res.findViewById(R.id.svmapa)).getChildAt(0);
		ImageView otroEvento = (ImageView) ((ViewGroup) ((TableRow) mapa.getChildAt(0)).getChildAt(5)).getChildAt(0);
		assertEquals("another event's reservation is not marked", R.drawable.mesa_vacia, shadowOf(otroEvento.getDrawable()).getCreatedFromResId());
		otroEvento.performClick();
		assertEquals(0, siguiente(res, MostrarReservacion.class).getExtras().getInt("habilita"));

		res.findViewById(R.id.tvfecha).performClick();
		DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so 11 is December and the label must read
		// 31/12/2099.
		dialogo.updateDate(2099, 11, 31);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("31/12/2099", ((TextView) res.findViewById(R.id.tvfecha)).getText().toString());
		// After the date changes, the event list is expected to be reloaded for that date and the
		// map redrawn without today's reservation.
		assertEquals("Cena de gala", eventos.getSelectedItem());
		mapa = (TableLayout) ((ScrollView) res.findViewById(R.id.svmapa)).getChildAt(0);
		ImageView libre = (ImageView) ((ViewGroup) ((TableRow) mapa.getChildAt(0)).getChildAt(5)).getChildAt(0);
		assertEquals(R.drawable.mesa_vacia, shadowOf(libre.getDrawable()).getCreatedFromResId());

		res.findViewById(R.id.file2).performClick();
		siguiente(res, MesasReservadas.class);
		shadowOf(res).clickMenuItem(R.id.action_settings);
		siguiente(res, BuscaReservacion.class);
	}

	/**
	 * Extras for a free table: table 1 with room for 4 on 24/12/2099, no event id, and habilita 0,
	 * which opens an empty form for a new reservation.
	 */
	private static Intent nueva() {
		return new Intent().putExtra("idmesa", "1").putExtra("idevento", "").putExtra("cupomax", "4")
				.putExtra("area", "Terraza").putExtra("fecha", "24/12/2099").putExtra("habilita", 0);
	}

	@Test
	public void elFormularioRevisaLosDatosYGuardaLaReservacion() {
		configurar("GERENTE");
		MostrarReservacion form = abrir(MostrarReservacion.class, nueva());
		// Typing a client code is expected to fill name and phone from the service once pending
		// work has run.
		escribir(form, R.id.cod_cli, "C002");
		idle();
		assertEquals("Luis Perez", ((EditText) form.findViewById(R.id.etnombre)).getText().toString());
		assertEquals("5557654321", ((EditText) form.findViewById(R.id.etelefono)).getText().toString());

		// The form is checked in this order: empty fields first, then 5 people against the cupomax
		// of 4, then "2130", which lacks the colon. Each save must fail with its own message.
		form.findViewById(R.id.guardares).performClick();
		assertEquals("Hay campos vacios", toast());
		escribir(form, R.id.ethora, "21:30");
		escribir(form, R.id.etpersonas, "5");
		escribir(form, R.id.etmotivo, "Aniversario");
		escribir(form, R.id.etobs, "Terraza");
		form.findViewById(R.id.guardares).performClick();
		assertEquals("El cupo de la mesa no es suficiente, por favor seleccione otra mesa", toast());
		escribir(form, R.id.etpersonas, "4");
		escribir(form, R.id.ethora, "2130");
		form.findViewById(R.id.guardares).performClick();
		assertTrue(toast().startsWith("El formato de fecha o/y la hora es invalido"));
		// None of the failed saves may reach the service for that date.
		assertFalse(reservaciones("20991224").contains("mesaReservaciones"));

		escribir(form, R.id.ethora, "21:30");
		form.findViewById(R.id.guardares).performClick();
		idle();
		assertEquals("Reservacion guardada", toast());
		// A successful save closes the form and writes the same reservation both to the service
		// and to the local table, with the date in screen format.
		assertTrue(form.isFinishing());
		assertTrue(reservaciones("20991224").contains("a_cliente=\"C002\""));
		Cursor fila = base().rawQuery("SELECT IdCliente, fecha, Hora, idMesa FROM Reservacion", null);
		assertTrue(fila.moveToFirst());
		assertEquals("C002 24/12/2099 21:30 1", fila.getString(0) + " " + fila.getString(1) + " " + fila.getString(2) + " " + fila.getString(3));
	}

	@Test
	public void unaReservacionAbiertaSeActualizaYSeCancela() {
		configurar("GERENTE");
		// Two reservations on table 1 the same day: C001 at 20:00 and C002 at 21:00. Moving C001
		// to 21:00 must clash with C002.
		new WSConexion().guardarReservacion("20991224", "", "C001", "Ana Lopez", "5551234567", "20:00", "2", "Cena", "Ninguna", "1", url, "");
		new WSConexion().guardarReservacion("20991224", "", "C002", "Luis Perez", "5557654321", "21:00", "2", "Cena", "Ninguna", "1", url, "");
		guardarLocal("C001", "Ana Lopez", "24/12/2099", "1");
		// A second local row for the same client on another date; cancelling the 24/12 reservation
		// must leave it in place.
		guardarLocal("C001", "Ana Lopez", "25/12/2099", "6");
		Intent abierta = nueva().putExtra("idcliente", "C001").putExtra("nombre", "Ana Lopez").putExtra("telefono", "5551234567")
				.putExtra("hora", "20:00").putExtra("personas", "2").putExtra("motivo", "Cena").putExtra("obs", "Ninguna")
				.putExtra("nomevento", "").putExtra("habilita", 1);
		// habilita 1 opens an existing reservation, so only update and cancel are offered and the
		// save button is disabled.
		MostrarReservacion form = abrir(MostrarReservacion.class, abierta);
		assertFalse(form.findViewById(R.id.guardares).isEnabled());
		escribir(form, R.id.etpersonas, "3");
		escribir(form, R.id.ethora, "21:00");
		form.findViewById(R.id.act).performClick();
		idle();
		// The clash must keep the form open so the time can be corrected.
		assertEquals("La mesa ya esta reservada a esa hora", toast());
		assertFalse(form.isFinishing());
		escribir(form, R.id.ethora, "20:00");
		form.findViewById(R.id.act).performClick();
		idle();
		assertEquals("Cambios Actualizados", toast());
		// Back at its own hour of 20:00 the update goes through, and the service now reports 3
		// people.
		assertTrue(reservaciones("20991224").contains("g_personas=\"3\""));

		MostrarReservacion otra = abrir(MostrarReservacion.class, abierta);
		// Cancelling with an empty date must fail on the format check before anything is sent.
		escribir(otra, R.id.etfecha, "");
		otra.findViewById(R.id.cancelarRes).performClick();
		idle();
		assertTrue(toast().startsWith("El formato de fecha o/y la hora es invalido"));
		escribir(otra, R.id.etfecha, "24/12/2099");
		otra.findViewById(R.id.cancelarRes).performClick();
		idle();
		assertEquals("Cancelación realizada.", toast());
		// The service keeps the cancelled reservation with status 1 rather than deleting it, while
		// the local copy for that date is removed.
		assertTrue(reservaciones("20991224").contains("h_estatus=\"1\""));
		Cursor queda = base().rawQuery("SELECT fecha FROM Reservacion", null);
		assertEquals("the client's other reservation stays", 1, queda.getCount());
		queda.moveToFirst();
		assertEquals("25/12/2099", queda.getString(0));
		siguiente(otra, HostReservaciones.class);
	}

	@Test
	public void lasReservacionesGuardadasSeListanYSeAbren() {
		guardarLocal("C001", "Ana Lopez", "24/12/2099", "1");
		guardarLocal("C002", "Luis Perez", "25/12/2099", "6");
		MesasReservadas lista = abrir(MesasReservadas.class, null);
		TableLayout tabla = lista.findViewById(R.id.tablapadre);
		// One header row plus one row for each of the two local reservations.
		assertEquals(3, tabla.getChildCount());
		assertEquals("Area", ((TextView) ((TableRow) tabla.getChildAt(0)).getChildAt(0)).getText().toString());
		// Child 2 is the second data row, which is C002 at table 6.
		tabla.getChildAt(2).performClick();
		Bundle extras = siguiente(lista, MostrarReservacion.class).getExtras();
		assertEquals("C002", extras.getString("idcliente"));
		assertEquals("6", extras.getString("idmesa"));
		assertEquals(1, extras.getInt("habilita"));

		// Reopening the form with the same extras must show the stored name and enable cancelling.
		MostrarReservacion form = abrir(MostrarReservacion.class, new Intent().putExtras(extras));
		assertEquals("Luis Perez", ((EditText) form.findViewById(R.id.etnombre)).getText().toString());
		assertTrue(form.findViewById(R.id.cancelarRes).isEnabled());
	}

	@Test
	public void laBusquedaFiltraPorTextoYPorFechaExacta() {
		guardarLocal("C001", "Ana Lopez", hoy, "1");
		guardarLocal("C002", "Luis Perez", "25/12/2099", "6");
		guardarLocal("C003", "Ana Ruiz", "25/12/2099", "7");
		BuscaReservacion busca = abrir(BuscaReservacion.class, null);
		LinearLayout resultados = busca.findViewById(R.id.llpadre);
		busca.findViewById(R.id.btbus).performClick();
		// Searching with no criterion and no text gives a toast and nothing else.
		assertEquals("Inserta datos", toast());
		((Spinner) busca.findViewById(R.id.spbusca)).setSelection(1);
		idle();
		escribir(busca, R.id.codi, "Ana");
		busca.findViewById(R.id.btbus).performClick();
		// Both names starting with "Ana" match, each giving one child in the result layout.
		assertEquals(2, resultados.getChildCount());
		escribir(busca, R.id.codi, "Zoe");
		busca.findViewById(R.id.btbus).performClick();
		assertEquals("No hay resultados", toast());
		// A search with no match also clears the earlier results.
		assertEquals(0, resultados.getChildCount());

		((Spinner) busca.findViewById(R.id.spbusca)).setSelection(3);
		idle();
		assertTrue(busca.findViewById(R.id.fec).isShown());
		busca.findViewById(R.id.btbus).performClick();
		assertEquals(1, resultados.getChildCount());
		assertTrue(((TextView) resultados.getChildAt(0)).getText().toString().startsWith("Ana Lopez No. Personas: 2 Mesa: 1"));
	}
}
