/*
 * Sends each call of the restaurant service as a form-encoded HTTP POST and returns the reply as
 * text. Each public method only names its call and pairs every argument with a form field name,
 * then hands off to llamar, which does all the work. llamar builds the body, posts it to url + "/"
 * + the call name, and reads the whole reply as UTF-8. A transport failure and a non-200 status
 * both come back as the same ERROR text. No state is kept between calls, and each call opens its
 * own connection.
 */
package soft.pacific.ps_host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the restaurant's web service. Each method posts the call's name and its parameters to
 * the service address saved as URLWebServices, and returns the reply's text. When the service
 * can't be reached or fails, it returns ERROR, the text the screens test for.
 */
public class WSConexion {

	/**
	 * Returned for both a failed connection and a non-200 status, so a caller cannot tell the two
	 * apart. A reply body with exactly this text would look the same as a failure.
	 */
	static final String ERROR = "Error del servidor, por favor reintente mas tarde";

	/**
	 * No pairs are passed, so the posted body is empty.
	 */
	public String validaConexion(String url) {
		return llamar(url, "validaConexion");
	}

	public String revisaEventos(String url, String cadena) {
		return llamar(url, "revisaEventos", "cadena", cadena);
	}

	public String validaLicencia(String url, String dato1, String dato2, String dato3, String mac) {
		return llamar(url, "validaLicencia", "dato1", dato1, "dato2", dato2, "dato3", dato3, "mac", mac);
	}

	public String guardaLicencia(String url, String licencia, String certificado, String serie, String mac) {
		return llamar(url, "guardaLicencia", "licencia", licencia, "certificado", certificado, "serie", serie, "mac", mac);
	}

	/**
	 * The position of url varies between methods: here it is third, in validaLicencia it is first,
	 * and in most others it comes just before cadena. Every parameter is a String, so arguments
	 * passed in the wrong order still compile.
	 */
	public String ValidaUsuario(String usuario, String password, String url, String cadena) {
		return llamar(url, "ValidaUsuario", "usuario", usuario, "password", password, "cadena", cadena);
	}

	public String ObtienePerfiles(String url, String cadena) {
		return llamar(url, "ObtienePerfiles", "cadena", cadena);
	}

	public String ObtieneAreas(String url, String cadena) {
		return llamar(url, "ObtieneAreas", "cadena", cadena);
	}

	public String Obtienemesas(String area, String url, String cadena) {
		return llamar(url, "Obtienemesas", "area", area, "cadena", cadena);
	}

	/**
	 * The literal names are the form fields the service reads, and they are written in the order
	 * given. For example, Asignarmesa("3", "Ana", "2", "1", u, c) posts
	 * idmesa=3&nombre=Ana&personas=2&cuenta=1&cadena=c to u + "/Asignarmesa".
	 */
	public String Asignarmesa(String idmesa, String nombre, String personas, String cuenta, String url, String cadena) {
		return llamar(url, "Asignarmesa", "idmesa", idmesa, "nombre", nombre, "personas", personas, "cuenta", cuenta, "cadena", cadena);
	}

	public String DesasignarMesa(String idmesa, String url, String cadena) {
		return llamar(url, "DesasignarMesa", "idmesa", idmesa, "cadena", cadena);
	}

	public String listaEventos(String estatus, String url, String cadena) {
		return llamar(url, "listaEventos", "estatus", estatus, "cadena", cadena);
	}

	public String eventosCelebrados(String url, String cadena) {
		return llamar(url, "eventosCelebrados", "cadena", cadena);
	}

	public String listaEventosReservacion(String fecha, String url, String cadena) {
		return llamar(url, "listaEventosReservacion", "fecha", fecha, "cadena", cadena);
	}

	public String mesasReservacion(String fecha, String idevento, String url, String cadena) {
		return llamar(url, "mesasReservacion", "fecha", fecha, "idevento", idevento, "cadena", cadena);
	}

	public String guardarReservacion(String fecha, String evento, String cliente, String nombre, String telefono, String hora,
			String personas, String motivo, String obs, String idmesa, String url, String cadena) {
		// The twelve values go out as eleven named fields plus cadena, in the order the pairs list
		// them, not in the order of the parameters.
		return llamar(url, "guardarReservacion", "fecha", fecha, "evento", evento, "cliente", cliente, "nombre", nombre,
				"telefono", telefono, "hora", hora, "personas", personas, "motivo", motivo, "obs", obs, "idmesa", idmesa,
				"cadena", cadena);
	}

	public String cancelarReservacion(String fecha, String hora, String idmesa, String url, String cadena) {
		return llamar(url, "cancelarReservacion", "fecha", fecha, "hora", hora, "idmesa", idmesa, "cadena", cadena);
	}

	public String buscaCliente(String codigo, String url, String cadena) {
		return llamar(url, "buscaCliente", "codigo", codigo, "cadena", cadena);
	}

	public String siguienteId(String url, String cadena) {
		return llamar(url, "siguienteId", "cadena", cadena);
	}

	public String guardarEvento(String id, String nombre, String fecha, String hora, String tolerancia, String cover,
			String cargo, String imagen, String url, String cadena) {
		// Sends the same fields as actualizarEvento, so only the call name in the path tells the
		// service whether to create or update.
		return llamar(url, "guardarEvento", "id", id, "nombre", nombre, "fecha", fecha, "hora", hora,
				"tolerancia", tolerancia, "cover", cover, "cargo", cargo, "imagen", imagen, "cadena", cadena);
	}

	public String actualizarEvento(String id, String nombre, String fecha, String hora, String tolerancia, String cover,
			String cargo, String imagen, String url, String cadena) {
		return llamar(url, "actualizarEvento", "id", id, "nombre", nombre, "fecha", fecha, "hora", hora,
				"tolerancia", tolerancia, "cover", cover, "cargo", cargo, "imagen", imagen, "cadena", cadena);
	}

	public String cancelaEvento(String id, String url, String cadena) {
		return llamar(url, "cancelaEvento", "id", id, "cadena", cadena);
	}

	/**
	 * Posts metodo to url/metodo with the name and value pairs form-encoded; a null value is sent
	 * empty.
	 */
	private String llamar(String url, String metodo, String... parametros) {
		// The try covers every step. A malformed url, a refused connection, a timeout or an
		// encoding failure all return ERROR instead of throwing to the screen.
		try {
			StringBuilder cuerpo = new StringBuilder();
			// parametros alternates name and value, so the loop steps by two. An odd count makes
			// parametros[i + 1] go out of range, and the catch turns that into ERROR.
			for (int i = 0; i < parametros.length; i += 2) {
				// Puts '&' only between pairs, never before the first or after the last.
				if (i > 0) cuerpo.append('&');
				String valor = parametros[i + 1] == null ? "" : parametros[i + 1];
				// Only the value is encoded, and the name is written as given. For example, "Ana
				// María" is sent as Ana+Mar%C3%ADa.
				cuerpo.append(parametros[i]).append('=').append(URLEncoder.encode(valor, "UTF-8"));
			}
			// The path is plain concatenation, so a saved address that ends in "/" gives a double
			// slash.
			HttpURLConnection conexion = (HttpURLConnection) new URL(url + "/" + metodo).openConnection();
			// Allows 10 s to connect and 20 s between reads. Either timeout throws and ends as
			// ERROR.
			conexion.setConnectTimeout(10000);
			conexion.setReadTimeout(20000);
			// Must be set before getOutputStream, or the connection will not accept a request
			// body.
			conexion.setDoOutput(true);
			conexion.setRequestMethod("POST");
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is fully written and the stream closed before getResponseCode, which is
			// what sends the request and waits for the reply.
			OutputStream salida = conexion.getOutputStream();
			salida.write(cuerpo.toString().getBytes("UTF-8"));
			salida.close();
			// Any status other than 200, including other 2xx codes, returns ERROR without reading
			// the body.
			if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ERROR;
			}
			InputStream entrada = conexion.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] bloque = new byte[4096];
			// Reads blocks of up to 4096 bytes until -1 and keeps them as raw bytes. Decoding once
			// at the end means a multi-byte character split across two blocks is not corrupted.
			for (int leidos; (leidos = entrada.read(bloque)) != -1; ) {
				respuesta.write(bloque, 0, leidos);
			}
			entrada.close();
			// Decodes as UTF-8 whatever charset the reply's headers declare.
			return respuesta.toString("UTF-8");
		} catch (Exception e) {
			return ERROR;
		}
	}
}
