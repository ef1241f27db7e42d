/*
 * Drives the events list HostEventos and the event form EventoNuevo against the local ServicioWeb.
 * Each change is checked by asking the service directly through WSConexion. As these tests use
 * them, status "0" lists current events, "1" held events and "2" cancelled ones. A tap on a row
 * hands its fields to the form as extras, and a form opened without extras is a new event.
 */
package soft.pacific.ps_host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 and 16: events list and event form. */
public class EventosTest extends ConServicio {

	/**
	 * Returns the raw reply text, so the checks match attribute substrings rather than parsed
	 * values.
	 */
	private String eventos(String estatus) {
		return new WSConexion().listaEventos(estatus, url, "");
	}

	/**
	 * Logs in with profile code "1" before opening the list.
	 */
	private HostEventos lista() {
		configurar("GERENTE");
		sesion("1");
		return abrir(HostEventos.class, null);
	}

	/** The extras of the row'th event of the list, as a tap on it gives them. */
	private static Bundle fila(HostEventos eventos, int fila) throws Exception {
		// Rows are looked up with their position as the view id, so row 0 is findViewById(0).
		eventos.findViewById(fila).performClick();
		Bundle extras = siguiente(eventos, EventoNuevo.class).getExtras();
		// Registers the picture under the URI the row passed on, so the form can load it when
		// opened with these extras.
		imagen(eventos, Uri.parse(extras.getString("imagen")));
		return extras;
	}

	@Test
	public void losEventosSeListanPorEstadoYSeAbren() throws Exception {
		HostEventos eventos = lista();
		assertTrue("opening marks the past current event as held", eventos("1").contains("Noche de jazz"));
		TableLayout tabla = eventos.findViewById(R.id.tablapadre2);
		// A header row plus a single event row.
		assertEquals(2, tabla.getChildCount());
		assertEquals("Nombre", ((TextView) ((TableRow) tabla.getChildAt(0)).getChildAt(0)).getText().toString());
		Bundle vigente = fila(eventos, 0);
		assertEquals("Cena de gala", vigente.getString("nombre"));
		assertEquals("31/12/2099", vigente.getString("fecha"));
		assertEquals("20:30", vigente.getString("hora"));
		assertEquals("$500", vigente.getString("cover"));
		assertEquals(0, vigente.getInt("estatus"));

		// The status buttons reload through a task, so idle() is needed before the table shows the
		// held list.
		eventos.findViewById(R.id.celebrados).performClick();
		idle();
		assertEquals(2, tabla.getChildCount());
		Bundle celebrado = fila(eventos, 0);
		assertEquals("Noche de jazz", celebrado.getString("nombre"));
		assertEquals(1, celebrado.getInt("estatus"));
		// A held event opens with update, cancel and save all disabled.
		EventoNuevo soloLectura = abrir(EventoNuevo.class, new Intent().putExtras(celebrado));
		assertFalse(soloLectura.findViewById(R.id.actualizar).isEnabled());
		assertFalse(soloLectura.findViewById(R.id.cancelar).isEnabled());
		assertFalse(soloLectura.findViewById(R.id.btguardar).isEnabled());

		eventos.findViewById(R.id.cancelados).performClick();
		idle();
		assertEquals("Karaoke", fila(eventos, 0).getString("nombre"));

		eventos.findViewById(R.id.agregar).performClick();
		// Adding opens the form with no extras, which is how it knows the event is new.
		assertNull(siguiente(eventos, EventoNuevo.class).getExtras());
	}


	@Test
	public void unEventoNuevoSeRevisaYSeGuarda() {
		configurar("GERENTE");
		EventoNuevo nuevo = abrir(EventoNuevo.class, null);
		// The id shown comes from the service's siguienteId reply while the form is created.
		assertEquals("Id: 4", ((TextView) nuevo.findViewById(R.id.idevento)).getText().toString());
		nuevo.findViewById(R.id.btguardar).performClick();
		assertEquals("Hay campos vacios", toast());
		escribir(nuevo, R.id.nombreevento, "Noche de tango");
		// A date with dashes is refused before the service is called, so nothing is saved.
		escribir(nuevo, R.id.fechaevento, "14-02-2099");
		escribir(nuevo, R.id.horaevento, "21:00");
		escribir(nuevo, R.id.cover, "80");
		escribir(nuevo, R.id.cargoxreservacion, "20");
		nuevo.findViewById(R.id.btguardar).performClick();
		assertTrue(toast().startsWith("El formato de fecha o/y la hora es invalido"));
		assertFalse(eventos("0").contains("Noche de tango"));

		escribir(nuevo, R.id.fechaevento, "14/02/2099");
		nuevo.findViewById(R.id.btguardar).performClick();
		idle();
		assertEquals("Evento guardado", toast());
		// The service returns fields as attributes with prefixes a_, b_, c_ and so on. This
		// substring therefore also fixes their order.
		assertTrue(eventos("0").contains("a_id=\"4\" b_nombre=\"Noche de tango\" c_fecha=\"14/02/2099\" d_hora=\"21:00\""));
		siguiente(nuevo, HostEventos.class);
	}

	@Test
	public void unEventoAbiertoSeActualizaYSeCancela() throws Exception {
		HostEventos eventos = lista();
		Intent abierto = new Intent().putExtras(fila(eventos, 0));
		EventoNuevo evento = abrir(EventoNuevo.class, abierto);
		escribir(evento, R.id.nombreevento, "Gran cena de gala");
		// A date with no separators is refused the same way on update.
		escribir(evento, R.id.fechaevento, "31122099");
		evento.findViewById(R.id.actualizar).performClick();
		idle();
		assertTrue(toast().startsWith("El formato de fecha o/y la hora es invalido"));
		escribir(evento, R.id.fechaevento, "31/12/2099");
		evento.findViewById(R.id.actualizar).performClick();
		idle();
		assertEquals("Evento actualizado", toast());
		assertTrue(eventos("0").contains("b_nombre=\"Gran cena de gala\" c_fecha=\"31/12/2099\" d_hora=\"20:30\" e_cover=\"500\""));
		// Updating without picking a new picture keeps the URI that came with the row.
		assertTrue("the event keeps its picture", eventos("0").contains("f_imagen=\"content://media/external/images/media/2\""));

		evento.findViewById(R.id.cancelar).performClick();
		idle();
		assertEquals("Evento cancelado", toast());
		// Cancelling moves the event from the status 0 list to the status 2 list.
		assertTrue(eventos("2").contains("Gran cena de gala"));
		assertFalse(eventos("0").contains("Gran cena de gala"));
	}

	@Test
	public void sinServicioUnEventoNuevoAvisaDelFallo() {
		configurar("GERENTE");
		// The service is stopped before the form opens, so siguienteId already fails while the
		// form is created.
		servicio.detener();
		EventoNuevo nuevo = abrir(EventoNuevo.class, null);
		assertTrue("next id", toast().startsWith("Ha ocurrido un error"));
		escribir(nuevo, R.id.nombreevento, "Noche de tango");
		escribir(nuevo, R.id.fechaevento, "14/02/2099");
		escribir(nuevo, R.id.horaevento, "21:00");
		escribir(nuevo, R.id.cover, "80");
		// Clears the toast left by opening the form, so the next check can only pass on the
		// message from saving.
		ShadowToast.reset();
		nuevo.findViewById(R.id.btguardar).performClick();
		idle();
		assertTrue("save", toast().startsWith("Ha ocurrido un error"));
	}

	@Test
	public void laImagenDelEventoSeEligeDeLaGaleria() throws Exception {
		configurar("GERENTE");
		EventoNuevo evento = abrir(EventoNuevo.class, null);
		ImageView imagen = evento.findViewById(R.id.imgevento);
		// Each pick must answer "Insertado". The event form adds a new Img row for every pick, so
		// the last row has id 2 and holds the second URI.
		for (String foto : new String[]{"content://media/external/images/media/7", "content://media/external/images/media/8"}) {
			Uri uri = Uri.parse(foto);
			imagen(evento, uri);
			elegir(evento, imagen, "Importar imagen desde la galeria");
			ShadowActivity.IntentForResult pedido = shadowOf(evento).getNextStartedActivityForResult();
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pedido.intent.getData());
			shadowOf(evento).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(uri));
			assertEquals("Insertado", toast());
		}
		Cursor img = base().rawQuery("SELECT id, path FROM Img", null);
		assertTrue(img.moveToLast());
		assertEquals("2 content://media/external/images/media/8", img.getString(0) + " " + img.getString(1));
		// The image view no longer shows the insert placeholder resource.
		assertNotEquals(R.drawable.insertar, shadowOf(imagen.getDrawable()).getCreatedFromResId());
	}
}
