/*
 * Lists the saved searches from the local busquedas SQLite table, newest id first, through an
 * AdaptadorBusquedas. Public methods let the caller delete one search by id or open one in
 * MenuPrincipal. Each operation opens the database through BaseDatosLocal into the baseDatos field
 * and closes it when done, so that field is only usable between those calls.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.utils.AdaptadorBusquedas;
import com.welvovel.tablon.anuncios.utils.Busqueda;

import java.util.ArrayList;

public class ConfiguracionBusqueda extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confbusqueda);

        Button btnHome = (Button) findViewById(R.id.botonHome);

        btnHome.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfiguracionBusqueda.this, MenuPrincipal.class));
                finish();
            }
        });

        this.cargarBusquedas();
    }

    /* Carga las busquedas guardadas en nuestra BD */
    private void cargarBusquedas() {
        if (this.abrirBaseDatos()) {
            // SELECT * fixes the column positions: index 0 is the id. The Busqueda constructor
            // receives columns 1, 4, 5, 2, 3, 0 and 6 in that order, so changing the table's
            // column order would misassign fields.
            Cursor cur = baseDatos.rawQuery("SELECT * FROM busquedas ORDER BY id DESC", null);
            ArrayList<Busqueda> busqs = new ArrayList<Busqueda>();

            if (cur.moveToFirst()) {
                do {

                    busqs.add(new Busqueda(cur.getString(1), cur.getString(4), cur.getString(5), cur.getInt(2), cur
                            .getInt(3), cur.getInt(0), cur.getInt(6)));

                } while (cur.moveToNext());
            }
            // The cursor is closed and the adapter set before the database is closed, so the list
            // holds plain Busqueda objects rather than a live cursor.
            cur.close();
            ((AdapterView) findViewById(R.id.listaBusquedas)).setAdapter(new AdaptadorBusquedas(this, busqs));
            baseDatos.close();
        }
    }

    /* Abre la BD local de busquedas */
    private boolean abrirBaseDatos() {

        BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this, "DBTablon", null, 1);
        baseDatos = baseDatosHelper.getWritableDatabase();

        if (baseDatos == null) {
            return false;
        } else {
            return true;
        }
    }

    /* Elimina una busqueda por su ID */
    public void eliminarBusqueda(int id) {

        if (this.abrirBaseDatos()) {

            baseDatos.delete("busquedas", "id=" + id, null);
            baseDatos.close();
        }
        // The list is reloaded after the delete, and this also happens when opening the database
        // failed.
        this.cargarBusquedas(); // Recargamos la lista de busquedas
    }

    @Override
    public void onBackPressed() {
        // Back always goes to Configuracion, which finished itself when it opened this screen.
        startActivity(new Intent(this, Configuracion.class));
        finish();
    }

    public void abrirBusqueda(Busqueda busq) {
        // Passes the saved search's text, city, province, category and subcategory as extras to
        // the main menu, then finishes this screen.
        Intent i = new Intent(this, MenuPrincipal.class);
        i.putExtra("busqueda", busq.getBusqueda());
        i.putExtra("ciudad", busq.getCiudad());
        i.putExtra("provincia", busq.getProvincia());
        i.putExtra("categoria", busq.getCategoria());
        i.putExtra("subCateg", busq.getSubCategoria());
        startActivity(i);
        finish();
    }

    private SQLiteDatabase baseDatos;

}
