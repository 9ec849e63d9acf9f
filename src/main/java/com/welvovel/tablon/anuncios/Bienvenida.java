/*
 * Shows a welcome screen whose continue button opens the main menu and finishes this activity, so
 * going back from the menu does not return here.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Bienvenida extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bienvenida);
        
        Button botonContinuar = (Button) findViewById(R.id.botonContinuar);             
    	botonContinuar.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(Bienvenida.this, MenuPrincipal.class);

				startActivity(intent);
				Bienvenida.this.finish();
			}
    	});
    }
}
