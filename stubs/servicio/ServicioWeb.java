/*
 * Stand-in for the restaurant's web service, which is no part of this code and can't be had here.
 * It answers every call of WSConexion in the form that WSConexion sends (a POST to
 * <address>/<call> with form-encoded parameters) on a loopback port, on the JDK's own HTTP server.
 * Its state lives in memory, loaded at start from datos.txt beside this file; the connection
 * string "cadena", which names the database that the real service opens, is not used.
 * Replies name their attributes so that their sorted order is the order in which the screens
 * read them by position, and write them in that order. The licence calls are a licence server's,
 * and they always refuse.
 */
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor reads datos.txt as pipe-separated records, keyed by their first field, into
 * in-memory maps and lists, and throws on a record kind it does not know. Once iniciar has started
 * the server, atender decodes each form body, takes the call name from the last path segment and
 * runs responder under the instance lock, so calls that change tables, events or reservations do
 * not interleave. responder wraps self-closing elements written by elemento in a respuesta root,
 * but a few calls answer with bare text, and an unknown call gives null, which becomes a 404 with
 * no body. Dates are stored as yyyyMMdd and sent back as dd/MM/yyyy.
 */
public class ServicioWeb {

	static final DateTimeFormatter WEB = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final DateTimeFormatter PANTALLA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	static class Mesa {
		String area, codigo, descripcion, estado, orden, pegada, cupo;
	}

	static class Evento {
		String id, nombre, fecha, hora, tolerancia, cover, cargo, imagen, estatus;
	}

	static class Reservacion {
		String cliente, nombre, telefono, fecha, hora, evento, personas, estatus, motivo, obs, mesa;
	}

	final Map<String, String> perfiles = new LinkedHashMap<>();
	final Map<String, String[]> usuarios = new HashMap<>();
	final Map<String, String> areas = new LinkedHashMap<>();
	final List<Mesa> mesas = new ArrayList<>();
	final Map<String, String[]> clientes = new LinkedHashMap<>();
	final List<Evento> eventos = new ArrayList<>();
	final List<Reservacion> reservaciones = new ArrayList<>();
	HttpServer servidor;

	public ServicioWeb(Path datos) throws IOException {
		for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
			if (linea.isEmpty() || linea.startsWith("#")) continue;
			String[] c = linea.split("\\|", -1);
			switch (c[0]) {
				case "perfil": perfiles.put(c[1], c[2]); break;
				case "usuario": usuarios.put(c[1], new String[]{c[2], c[3]}); break;
				case "area": areas.put(c[1], c[2]); break;
				case "cliente": clientes.put(c[1], new String[]{c[2], c[3]}); break;
				case "mesa":
					Mesa m = new Mesa();
					m.area = c[1]; m.codigo = c[2]; m.descripcion = c[3]; m.estado = c[4];
					m.orden = c[5]; m.pegada = c[6]; m.cupo = c[7];
					mesas.add(m);
					break;
				case "evento":
					Evento e = new Evento();
					e.id = c[1]; e.nombre = c[2]; e.fecha = c[3]; e.hora = c[4]; e.tolerancia = c[5];
					e.cover = c[6]; e.cargo = c[7]; e.imagen = c[8]; e.estatus = c[9];
					eventos.add(e);
					break;
				default: throw new IOException("Unknown record: " + linea);
			}
		}
	}

	/** Starts on a free loopback port and returns the address to save as URLWebServices. */
	public String iniciar() throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servidor.createContext("/", this::atender);
		servidor.start();
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/servicio";
	}

	public void detener() {
		servidor.stop(0);
	}

	void atender(HttpExchange intercambio) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		Map<String, String> p = new HashMap<>();
		String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				p.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		String respuesta;
		synchronized (this) {
			respuesta = responder(ruta.substring(ruta.lastIndexOf('/') + 1), p);
		}
		byte[] bytes = respuesta == null ? new byte[0] : respuesta.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		intercambio.sendResponseHeaders(respuesta == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(bytes);
		}
	}

	String responder(String metodo, Map<String, String> p) {
		StringBuilder x = new StringBuilder("<respuesta>");
		switch (metodo) {
			case "validaConexion":
				return "true";
			case "validaLicencia":
				return "1";
			case "guardaLicencia":
				elemento(x, "licencia", "estado", "1", "mensaje", "Licencia no valida");
				break;
			case "revisaEventos":
			case "eventosCelebrados":
				return String.valueOf(marcarCelebrados());
			case "ValidaUsuario": {
				String[] u = usuarios.get(p.get("usuario"));
				if (u == null) elemento(x, "usuario", "codigo", "2", "perfil", "");
				else elemento(x, "usuario", "codigo", u[0].equals(p.get("password")) ? "0" : "1", "perfil", u[1]);
				break;
			}
			case "ObtienePerfiles":
				perfiles.forEach((codigo, nombre) -> elemento(x, "perfil", "codigo", codigo, "nombre", nombre));
				break;
			case "ObtieneAreas":
				areas.forEach((codigo, nombre) -> elemento(x, "perfil", "codigo", codigo, "nombre", nombre));
				break;
			case "Obtienemesas":
				for (Mesa m : mesas) {
					if (m.area.equals(p.get("area"))) {
						elemento(x, "mesa", "a_codigo", m.codigo, "b_descripcion", m.descripcion, "c_estado", m.estado,
								"d_orden", m.orden, "e_pegada", m.pegada, "f_cupo", m.cupo);
					}
				}
				break;
			case "Asignarmesa":
			case "DesasignarMesa": {
				Mesa m = mesa(p.get("idmesa"));
				boolean asignar = metodo.equals("Asignarmesa");
				if (m == null) {
					elemento(x, "asignacion", "exitoso", "1", "mensaje", "La mesa no existe");
				} else if (asignar && !m.estado.equals("0")) {
					elemento(x, "asignacion", "exitoso", "1", "mensaje", "La mesa no esta libre");
				} else {
					m.estado = asignar ? "1" : "0";
					elemento(x, "asignacion", "exitoso", "0", "mensaje", asignar ? "Mesa asignada" : "Mesa desasignada");
				}
				break;
			}
			case "listaEventos":
				for (Evento e : eventos) {
					if (e.estatus.equals(p.get("estatus"))) evento(x, e);
				}
				break;
			case "listaEventosReservacion":
				for (Evento e : eventos) {
					if (e.estatus.equals("0") && e.fecha.equals(p.get("fecha"))) evento(x, e);
				}
				break;
			case "siguienteId": {
				int mayor = 0;
				for (Evento e : eventos) mayor = Math.max(mayor, Integer.parseInt(e.id));
				elemento(x, "IdEvento", "id", String.valueOf(mayor + 1));
				break;
			}
			case "guardarEvento":
			case "actualizarEvento": {
				boolean nuevo = metodo.equals("guardarEvento");
				String etiqueta = nuevo ? "guardaEvento" : "actualizarEvento";
				Evento e = evento(p.get("id"));
				if (!fechaValida(p.get("fecha"))) {
					elemento(x, etiqueta, "estado", "1", "mensaje", "Fecha no valida");
				} else if (nuevo && (e != null || !p.get("id").matches("\\d+"))) {
					elemento(x, etiqueta, "estado", "1", "mensaje", "El id del evento no es valido");
				} else if (!nuevo && e == null) {
					elemento(x, etiqueta, "estado", "1", "mensaje", "El evento no existe");
				} else {
					if (nuevo) {
						e = new Evento();
						e.id = p.get("id");
						e.estatus = "0";
						eventos.add(e);
					}
					e.nombre = p.get("nombre");
					e.fecha = p.get("fecha");
					e.hora = hora(p.get("hora"));
					e.tolerancia = p.get("tolerancia");
					e.cover = importe(p.get("cover"));
					e.cargo = importe(p.get("cargo"));
					e.imagen = p.get("imagen");
					elemento(x, etiqueta, "estado", "0", "mensaje", nuevo ? "Evento guardado" : "Evento actualizado");
				}
				break;
			}
			case "cancelaEvento": {
				Evento e = evento(p.get("id"));
				if (e == null) {
					elemento(x, "cancelarEvento", "estado", "1", "mensaje", "El evento no existe");
				} else {
					e.estatus = "2";
					elemento(x, "cancelarEvento", "estado", "0", "mensaje", "Evento cancelado");
				}
				break;
			}
			case "buscaCliente": {
				String[] c = clientes.get(p.get("codigo"));
				if (c != null) elemento(x, "Datos", "codigo", p.get("codigo"), "nombre", c[0], "telefono", c[1]);
				break;
			}
			case "guardarReservacion":
				guardarReservacion(x, p);
				break;
			case "mesasReservacion": {
				String idevento = p.get("idevento");
				for (Reservacion r : reservaciones) {
					if (!r.fecha.equals(p.get("fecha")) || !(idevento.isEmpty() || idevento.equals(r.evento))) continue;
					Mesa m = mesa(r.mesa);
					Evento e = evento(r.evento);
					elemento(x, "mesaReservaciones", "a_cliente", r.cliente, "b_nombre", r.nombre,
							"c_telefono", r.telefono, "d_fecha", LocalDate.parse(r.fecha, WEB).format(PANTALLA),
							"e_hora", r.hora, "f_evento", r.evento, "g_personas", r.personas, "h_estatus", r.estatus,
							"i_motivo", r.motivo, "j_observaciones", r.obs, "k_mesa", r.mesa,
							"l_area", m == null ? "" : m.area, "m_nomevento", e == null ? "" : e.nombre);
				}
				break;
			}
			case "cancelarReservacion": {
				boolean cancelada = false;
				for (Reservacion r : reservaciones) {
					if (r.estatus.equals("0") && r.fecha.equals(p.get("fecha")) && r.hora.equals(hora(p.get("hora")))
							&& r.mesa.equals(p.get("idmesa"))) {
						r.estatus = "1";
						cancelada = true;
					}
				}
				elemento(x, "cancelarreservaciones", "estado", cancelada ? "0" : "1", "mensaje",
						cancelada ? "Cancelación realizada." : "No existe una reservacion con esos datos");
				break;
			}
			default:
				return null;
		}
		return x.append("</respuesta>").toString();
	}

	void guardarReservacion(StringBuilder x, Map<String, String> p) {
		if (!fechaValida(p.get("fecha"))) {
			elemento(x, "guardareservaciones", "estado", "False", "mensaje", "Fecha no valida");
			return;
		}
		String hora = hora(p.get("hora"));
		Reservacion propia = null;
		for (Reservacion r : reservaciones) {
			if (!r.estatus.equals("0") || !r.mesa.equals(p.get("idmesa")) || !r.fecha.equals(p.get("fecha"))) continue;
			if (r.cliente.equals(p.get("cliente"))) {
				propia = r;
			} else if (r.hora.equals(hora)) {
				elemento(x, "guardareservaciones", "estado", "False", "mensaje", "La mesa ya esta reservada a esa hora");
				return;
			}
		}
		boolean nueva = propia == null;
		if (nueva) {
			propia = new Reservacion();
			propia.cliente = p.get("cliente");
			propia.mesa = p.get("idmesa");
			propia.fecha = p.get("fecha");
			propia.estatus = "0";
			reservaciones.add(propia);
		}
		propia.nombre = p.get("nombre");
		propia.telefono = p.get("telefono");
		propia.hora = hora;
		propia.evento = p.get("evento");
		propia.personas = p.get("personas");
		propia.motivo = p.get("motivo");
		propia.obs = p.get("obs");
		clientes.put(propia.cliente, new String[]{propia.nombre, propia.telefono});
		elemento(x, "guardareservaciones", "estado", "True", "mensaje", nueva ? "Reservacion guardada" : "Reservacion actualizada");
	}

	/** Marks current events whose date has passed as held, and returns how many it marked. */
	int marcarCelebrados() {
		String hoy = LocalDate.now().format(WEB);
		int marcados = 0;
		for (Evento e : eventos) {
			if (e.estatus.equals("0") && e.fecha.compareTo(hoy) < 0) {
				e.estatus = "1";
				marcados++;
			}
		}
		return marcados;
	}

	Mesa mesa(String codigo) {
		for (Mesa m : mesas) if (m.codigo.equals(codigo)) return m;
		return null;
	}

	Evento evento(String id) {
		for (Evento e : eventos) if (e.id.equals(id)) return e;
		return null;
	}

	static void evento(StringBuilder x, Evento e) {
		elemento(x, "Evento", "a_id", e.id, "b_nombre", e.nombre, "c_fecha", LocalDate.parse(e.fecha, WEB).format(PANTALLA),
				"d_hora", e.hora, "e_cover", e.cover, "f_imagen", e.imagen, "g_cargo", e.cargo, "h_tolerancia", e.tolerancia);
	}

	static boolean fechaValida(String fecha) {
		try {
			LocalDate.parse(fecha, WEB);
			return true;
		} catch (DateTimeParseException | NullPointerException e) {
			return false;
		}
	}

	/** "21:45:00" and "21:45" both become "21:45". */
	static String hora(String hora) {
		String[] partes = hora.split(":");
		return partes.length < 2 ? hora : partes[0] + ":" + partes[1];
	}

	/** Amounts come back from the events list with a "$" in front; the number is kept. */
	static String importe(String importe) {
		return importe.startsWith("$") ? importe.substring(1) : importe;
	}

	static void elemento(StringBuilder x, String nombre, String... atributos) {
		x.append('<').append(nombre);
		for (int i = 0; i < atributos.length; i += 2) {
			String valor = atributos[i + 1] == null ? "" : atributos[i + 1];
			x.append(' ').append(atributos[i]).append("=\"").append(valor.replace("&", "&amp;").replace("<", "&lt;")
					.replace("\"", "&quot;")).append('"');
		}
		x.append("/>");
	}
}
