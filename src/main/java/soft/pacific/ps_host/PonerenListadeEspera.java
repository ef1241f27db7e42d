/*
 * Lets a host add a client to the Registro waiting-list table or remove one, using a form that is
 * prefilled when the launching intent carries id, nombre, personas and cuenta extras. Adding
 * checks that all three fields are filled, looks up the row for the passed id, and inserts a new
 * row only when none exists, stamping it with the current minute of the day. Removing goes through
 * the nested confirmation dialog, which reaches back into the activity's registro, db and id
 * fields to delete that row. A successful insert, a confirmed delete and the Volver button all
 * return to HostMesas and finish this activity, since the back button does nothing here.
 */
package soft.pacific.ps_host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PonerenListadeEspera extends FragmentActivity {
    /**
     * Shared with DialogoConfirmacion; each handler that writes creates its own helper and
     * database and closes the database before leaving.
     */
    ComandasBD registro;
    SQLiteDatabase db;
    String nombres, personass, cuentass;
    int horass, minutos;
    Calendar calendario;
    /**
     * id is set only from the extras and stays null when the screen opens without them; nomb keeps
     * the Nombre of the last row the lookup cursor visits.
     */
    String id, nomb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poneren_listade_espera);

        final Button agregar = (Button) findViewById(R.id.agregar);
        final EditText nom = (EditText) findViewById(R.id.nom);
        final EditText per = (EditText) findViewById(R.id.per);
        final EditText cuen = (EditText) findViewById(R.id.cuen);
        final Button quitar = (Button) findViewById(R.id.quitar);
        calendario = new GregorianCalendar();
        final Button volver=(Button)findViewById(R.id.volver);

        nombres=nom.getText().toString();
        personass=per.getText().toString();
        cuentass=cuen.getText().toString();

        // Read once when the screen opens; HOUR is the 12-hour field, 0 to 11.
        horass = calendario.get(Calendar.HOUR);

        // Without extras getExtras() returns null and the first access throws, so the empty catch
        // leaves the fields as laid out and id null; a missing later key throws after id is
        // already set, leaving id filled but the fields not.
        try {
            Bundle a = getIntent().getExtras();
            id=a.getString("id").toString();
            String nombre = a.getString("nombre").toString();
            String personas = a.getString("personas").toString();
            String cuenta = a.getString("cuenta").toString();

            nom.setText(nombre);
            per.setText(personas);
            cuen.setText(cuenta);
        } catch (Exception e) {
        }

        volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PonerenListadeEspera.this, HostMesas.class);
                startActivity(i);
                finish();
            }
        });

        agregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same database name and version as the delete handler in the dialog uses.
                registro = new ComandasBD
                        (getApplicationContext(), "DBComanda", null, 8);
                db = registro.getWritableDatabase();
                // An empty field stops here, and because the database is already open it is closed
                // before returning.
                if ((nom.getText().toString().length() == 0) || (per.getText().toString().length() == 0) || (cuen.getText().toString().length() == 0)) {
                    toast("Hay campos vacios").show();
                    db.close();
                } else {
                    Cursor r = db.rawQuery
                            ("SELECT Id, Nombre, Personas, Cuentas, Tiempo FROM Registro WHERE Id=?", new String[]{String.valueOf(id)});
                    if (r.moveToFirst()) {
                        // The loop leaves nomb holding the Nombre of the last matching row.
                        do {
                            nomb=r.getString(1);
                        } while (r.moveToNext());
                        {
                            // Only a name equal to the stored one shows the duplicate message; in
                            // either case nothing is written and the screen stays open.
                            if (nom.getText().toString().equals(nomb)){
                                toast("Este cliente ya está en la lista de espera").show();
                            }

                        }
                        db.close();
                    } else {
                        // Tiempo is the minute of the day at which the client is added.
                        calendario = new GregorianCalendar();
                        // Minutes since midnight on the 24-hour clock, e.g. 14:30 gives 14*60+30 =
                        // 870; it is bound as text for Tiempo, and the insert does not supply Id.
                        minutos = calendario.get(Calendar.HOUR_OF_DAY) * 60 + calendario.get(Calendar.MINUTE);
                        db.execSQL
                            ("INSERT INTO Registro (Nombre, Personas, Cuentas, Tiempo) VALUES (?, ?, ?, ?)",
                                    new Object[]{nom.getText().toString(), per.getText().toString(), cuen.getText().toString(), String.valueOf(minutos)});
                        toast("Cliente agregado").show();
                        db.close();

                        Intent i = new Intent(PonerenListadeEspera.this, HostMesas.class);
                        startActivity(i);
                        finish();
                    }
                    r.close();
                }
            }
        });

        quitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without an id no client was passed in through the extras, so there is nothing
                // to delete.
                if (id == null || nom.getText().toString().equals("") ||
                        per.getText().toString().equals("") || cuen.getText().toString().equals("")) {
                    toast("No ha seleccionado ningun cliente").show();
                } else {
                    // Showing the dialog only asks for confirmation; the delete happens later in
                    // its accept handler.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    DialogoConfirmacion alerta = new DialogoConfirmacion();
                    alerta.show(fragmentManager, "tagAlerta");
                }
            }
        });
    }

    /**
     * Returns the toast without showing it, with the long duration; every caller chains show().
     */
    public Toast toast(String texto) {
        Toast efe = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
        return efe;
    }
    // The back button is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    /**
     * Static, so that the framework can rebuild it after a rotation; it reaches the activity's
     * id, db and toast() through getActivity().
     */
    public static class DialogoConfirmacion extends DialogFragment {

        /**
         * The cast requires the dialog to be hosted by PonerenListadeEspera, because the accept
         * handler reads and writes that activity's fields.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final PonerenListadeEspera actividad = (PonerenListadeEspera) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Se eliminara el registro, ¿Desea continuar?")
                    .setTitle("Confirmación")
                    .setPositiveButton("Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int ide) {
                                    Log.i("Dialogos", "Confirmacion Aceptada.");
                                    actividad.registro = new ComandasBD
                                            (actividad.getApplicationContext(), "DBComanda", null, 8);
                                    // Opened and closed in the accept handler.
                                    actividad.db = actividad.registro.getWritableDatabase();
                                    // Deletes the row with the id received in the extras; the
                                    // quitar check ensures it was non-null when the dialog was
                                    // opened.
                                    actividad.db.execSQL
                                            ("DELETE FROM Registro WHERE Id=?", new Object[]{String.valueOf(actividad.id)});
                                    actividad.toast("El registro se ha quitado de la lista").show();
                                    actividad.db.close();
                                    Intent a = new Intent(actividad, HostMesas.class);
                                    actividad.startActivity(a);
                                    actividad.finish();
                                }
                            }
                    )
                    .setNegativeButton("Cancelar",
                            new DialogInterface.OnClickListener() {
                                // Cancelling only dismisses the dialog; the record and the screen
                                // stay as they were.
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i("Dialogos", "Confirmacion Cancelada.");
                                    dialog.cancel();
                                }
                            });

            return builder.create();
        }
    }
}
