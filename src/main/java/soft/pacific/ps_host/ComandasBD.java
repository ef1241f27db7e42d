/*
 * Opens the local SQLite database and defines four tables: Registro, Reservacion, Img and Usu.
 * onCreate creates all four the first time the database is opened. onUpgrade drops and recreates
 * all four, so any increase in the version discards the stored rows. Callers in this code open it
 * as "DBComanda" version 8.
 */
package soft.pacific.ps_host;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ComandasBD extends SQLiteOpenHelper {

	//Sección de Variables para Query's.
	String Registro = "CREATE TABLE Registro(Id INTEGER PRIMARY KEY, Nombre TEXT, Personas TEXT, Cuentas TEXT, Tiempo TEXT)";
	/**
	 * Every column is TEXT, so searches on people, date or table compare strings.
	 */
	String Reservacion = "CREATE TABLE Reservacion(IdCliente TEXT, Nombre TEXT, Telefono TEXT, fecha TEXT, Hora TEXT, idEvento TEXT, Personas TEXT, Motivo TEXT, obs TEXT, idMesa TEXT, cupo TEXT, area TEXT, Evento TEXT)";
	//Tabla para Imagen.
	String Img= "CREATE TABLE Img (id TEXT, path TEXT)";
	//Tabla para Usuario.
	String Usu = "CREATE TABLE Usu (Id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, perfil TEXT)";
	
	//Constructor
	public ComandasBD(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Img);
		db.execSQL(Usu);
		db.execSQL(Registro);
		db.execSQL(Reservacion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//Recreación de las tablas.
		db.execSQL("DROP TABLE IF EXISTS Img");
		db.execSQL("DROP TABLE IF EXISTS Usu");
		db.execSQL("DROP TABLE IF EXISTS Registro");
		db.execSQL("DROP TABLE IF EXISTS Reservacion");
		db.execSQL(Img);
		db.execSQL(Usu);
		db.execSQL(Registro);
		db.execSQL(Reservacion);
	}

}
