package com.telnemex.app_produmixer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class SplashDescarregar extends Activity {

    private Handler handler = new Handler();
    ImageView imagem;
    String rede;
    /**
     * tocou becomes 1 on a tap, so the delayed runnable does not open TelaDescarregar a second
     * time.
     */
    int tocou = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_descarregar);

        // Get Extras

        rede = getIntent().getStringExtra("rede");

        // View setup

        imagem = findViewById(R.id.image);

        // Wait for 5 seconds to run the Runnable

        handler.postDelayed(runnable, 5000);

        // Click fast

        imagem.setOnClickListener(new View.OnClickListener() {

            public void onClick (View view) {

                tocou = 1;

                Intent it = new Intent(SplashDescarregar.this, TelaDescarregar.class);

                it.putExtra("rede" , rede);

                startActivity(it);

                finish();

            }
        });

    }

    private Runnable runnable = new Runnable() {
        public void run() {

            // After 5 s this opens the next screen only if the image was not tapped first.
            if(tocou == 0) {

                Intent it = new Intent(SplashDescarregar.this, TelaDescarregar.class);

                it.putExtra("rede", rede);

                startActivity(it);

                finish();
            }

        }

    };

    @Override
    protected void onDestroy() {
        // Leaving by Back before the 5 s drops the pending opening.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
