/*
 * Sign-up form for a new user. A tap shows a blocking progress dialog and starts a worker thread,
 * which validates the form (including a server check that the name is free) and then sends the
 * data with an MD5-hashed password. Back on the UI thread, a failure shows a toast. On success the
 * credentials are saved, a local datoscontacto row is written and Bienvenida opens.
 * validarFormulario fills resultado, which is shown in textErrores when validation fails.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;

/**
 * Pantalla donde el usuario se registra en el servidor. Consta de un formulario a llenar y validar
 * y un boton para realizar el registro del usuario en el servidor. Si los datos se envian correctamente, el usuario
 * es redigido a la pantalla de bienvenida. De lo contrario un mensaje de error es mostrado y se debe intentar
 * nuevamente.
 * */

public class Registro extends Activity {
    private boolean valido= false;
    /**
     * Newline-separated error messages, written by validarFormulario on the worker thread and read
     * on the UI thread afterwards.
     */
    private String resultado= "";
    /**
     * Opened by abrirBaseDatos and closed right after the contact insert.
     */
    private SQLiteDatabase baseDatos;

    /**
     * Inicia la interfaz y declara que al precionar el boton registrarse, se valide el formulario
     * para enviar los datos al servidor.
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro);
        Button botonRegister= (Button) findViewById(R.id.botonRegistrarse);

        botonRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final ProgressDialog pDialog;
                // The dialog is indeterminate and cannot be cancelled, so both branches of the
                // worker must dismiss it.
                pDialog = ProgressDialog.show(Registro.this, "Espere por favor", "Enviando datos", true, false);
                Thread secundario= new Thread(new Runnable() {
                    public void run() {
                        // Validation runs on the worker thread because it makes a blocking server
                        // call.
                        if (validarFormulario()){
                            Log.i("log_tag", "formulario valido");
                            String user= ((EditText) findViewById(R.id.editUser)).getText().toString();
                            String pass=Md5Encrip.encriptaEnMD5(((EditText) findViewById(R.id.editPass1)).getText().toString());
                            String nombre= ((EditText) findViewById(R.id.editNombre)).getText().toString();
                            String direc= ((EditText) findViewById(R.id.editDireccion)).getText().toString();
                            String email= ((EditText) findViewById(R.id.editEmail)).getText().toString();
                            String telef= ((EditText) findViewById(R.id.editTelef)).getText().toString();

                            // A result of 0 means the sign-up failed; any other value is used as
                            // the new user's id.
                            final int id= GestorServidor.registrarUsuario(user, pass, nombre, direc, email, telef);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pDialog.dismiss();
                                    if (id==0){
                                        Toast.makeText(Registro.this, "Hubo un error al registrar el usuario. Intente nuevamente.", Toast.LENGTH_LONG).show();
                                    }else{
                                        Preferencias.guardarDatos(Registro.this, user, pass, id);

                                        // This writes the contact row from the form, with the user
                                        // name as nick, so MainActivity later finds it and skips
                                        // downloading it.
                                        if (abrirBaseDatos()){
                                            ContentValues nuevoRegistro= new ContentValues();
                                            nuevoRegistro.put("idusuario", id);
                                            nuevoRegistro.put("nombre", nombre);
                                            nuevoRegistro.put("direccion", direc);
                                            nuevoRegistro.put("email", email);
                                            nuevoRegistro.put("telefono", telef);
                                            nuevoRegistro.put("nick", user);
                                            long res= baseDatos.insert("datoscontacto", null, nuevoRegistro);
                                            Log.i("Resultado insert usuario", "Valor devuelto: "+res);
                                            baseDatos.close();
                                        }
                                        Intent intent= new Intent(Registro.this, Bienvenida.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                }
                            });



                        }else{
                            Log.i("log_tag", "formulario incorrecto");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pDialog.dismiss();
                                    ((TextView) findViewById(R.id.textErrores)).setText(resultado);
                                }
                            });

                        }
                    }
                });
                secundario.start();
            }
        });
    }

    /**
     * Sobrescribe el metodo de la clase Activity. Al precionar la tecla "atras" en el terminal el sistema redirecciona
     * a la pantalla principal.
     * */
    @Override
    public void onBackPressed() {
        // MainActivity finished itself when it opened this screen, so Back has to start it again.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Realiza la validacion de los campos de texto ingresados en el formulario y crea un mensaje de error en caso de
     * no superar la validacion.
     * @return Un booleano indicando si el formulario es valido o no.
     * */
    private boolean validarFormulario(){

        // Every check runs even after an earlier one fails, so all messages pile up. For example,
        // a taken name with matching three-letter passwords yields two lines: name taken and
        // password too short.
        boolean valido= true;
        // Clearing the messages stops errors from an earlier attempt from being shown again.
        resultado= "";
        String user= ((EditText) findViewById(R.id.editUser)).getText().toString();
        if(GestorServidor.existeUsuario(user)){
            valido= false;
            resultado+= getString(R.string.error_user)+"\n";
        }
        String pass1=((EditText) findViewById(R.id.editPass1)).getText().toString();
        String pass2=((EditText) findViewById(R.id.editPass2)).getText().toString();
        // This is an exact, case-sensitive comparison of the two entries.
        if (pass1.compareTo(pass2)!=0){
            resultado+= getString(R.string.error_pass)+"\n";
            valido= false;
        }
        // Only the first password's length is checked, since the two must already match; "abcd",
        // with 4 characters, fails this check.
        if (pass1.length() < 5){
            resultado+=getString(R.string.error_pass_corto)+"\n";
            valido=false;
        }
        return valido;
    }

    /**
     * Stores the writable database in baseDatos for the caller, which must close it.
     */
    private boolean abrirBaseDatos(){
        BaseDatosLocal baseDatosHelper= new BaseDatosLocal(this,"DBTablon",null,1);
        baseDatos= baseDatosHelper.getWritableDatabase();
        if (baseDatos != null){
            return true;
        }else
            return false;
    }
}
