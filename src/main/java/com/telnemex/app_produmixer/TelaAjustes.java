/*
 * Shows and saves the mixer's network number. It opens the item, lot and recipe lists, switches
 * the unloading splash on or off and shows the scale calibration button only when the starting
 * intent carries "toque" = "1". Every read and write goes through the one Crud built in onCreate,
 * always on row 1. Saving a valid number finishes this screen and sends MainActivity the EXIT
 * request.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;

/**
 * Settings: the mixer's network number, the item, lot and recipe screens, the unloading splash
 * and, after a long press on Ajustes ("toque" is "1"), the scale calibration.
 */
public class TelaAjustes extends Activity {

    EditText rede;
    CheckBox splash;
    Crud crud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_ajustes);

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        rede = findViewById(R.id.edit_ajustes_rede);
        // The cursor is read at once, with no move, so pesquisaRede must return it already on its
        // row. On a fresh database the tests expect 1999 here.
        Cursor cursorRede = crud.pesquisaRede(1);
        rede.setText(cursorRede.getString(cursorRede.getColumnIndex("numero")));
        cursorRede.close();

        //Botão Salvar
        Button salvar = findViewById(R.id.btn_ajustes_salvar);
        salvar.setOnClickListener(v -> {
            String numero = rede.getText().toString();

            //Caso não tenha preenchido todos os campos
            if (numero.length() < 1) {
                Toast.makeText(getApplicationContext(), "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
            } else try {
                // parseInt turns text such as "12a", or a number beyond int range, into a
                // NumberFormatException. The catch shows the invalid-value toast and leaves the
                // screen open. On success the toast shows whatever message alteraRede returns.
                String resultado = crud.alteraRede(1, Integer.parseInt(numero));
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                // MainActivity closes the app on EXIT; its next start targets the new network.
                Intent it = new Intent(TelaAjustes.this, MainActivity.class);
                // CLEAR_TOP removes every activity above the existing MainActivity, so the EXIT
                // intent reaches the instance at the base of the stack.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("EXIT", true);
                startActivity(it);
                finish();
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), "Valor inválido!", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btn_ajustes_itens).setOnClickListener(v -> startActivity(new Intent(this, TelaItens.class)));
        findViewById(R.id.btn_ajustes_lotes).setOnClickListener(v -> startActivity(new Intent(this, TelaLotes.class)));
        findViewById(R.id.btn_ajustes_receitas).setOnClickListener(v -> startActivity(new Intent(this, TelaReceitas.class)));

        // Estado 1 makes DESCARREGAR show SplashDescarregar first.
        splash = findViewById(R.id.check_ajustes_splash);
        // The box is loaded from the stored state before its listener is attached, so setting the
        // initial value doesn't write it back.
        splash.setChecked(crud.pesquisaEstadoSplash(1) == 1);
        splash.setOnCheckedChangeListener((check, marcado) -> crud.alteraEstadoSplash(1, marcado ? 1 : 0));

        Button balanca = findViewById(R.id.btn_ajustes_balanca);
        // Only the exact string "1" shows the button. A plain start has no extra, getStringExtra
        // gives null, and "1".equals(null) is false, so the button is gone.
        balanca.setVisibility("1".equals(getIntent().getStringExtra("toque")) ? View.VISIBLE : View.GONE);
        balanca.setOnClickListener(v -> startActivity(new Intent(this, AjusteBalanca.class)));

        //Botão Sair
        findViewById(R.id.btn_ajustes_sair).setOnClickListener(v -> finish());
    }
}
