package com.telnemex.app_produmixer;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's usage, from the string texto_instrucoes.
 */
public class TelaInstrucoes extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_instrucoes);

        //Botão Sair
        findViewById(R.id.btn_instrucoes_sair).setOnClickListener(v -> finish());
    }
}
