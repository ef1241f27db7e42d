package soft.pacific.ps_host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Jobs 1 to 5: start, login background, login behind the licence, licence screen, configuration. */
public class InicioTest extends ConServicio {

	@Test
	public void elInicioSinServicioAbreLaConfiguracionBloqueada() {
		MainActivity login = abrir(MainActivity.class, null);
		assertTrue(login.isFinishing());
		Intent intent = siguiente(login, HostConfiguracion.class);
		HostConfiguracion conf = abrir(HostConfiguracion.class, intent);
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
}
