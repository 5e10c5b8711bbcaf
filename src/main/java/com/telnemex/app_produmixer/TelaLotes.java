/*
 * Shows every lot returned by Crud.pesquisaLote() in a list, each row with its nome and n_animais
 * columns. Tapping a row opens AlteraLote with that row's _id as the codigo extra, the add button
 * opens AddLotes, and exit finishes the screen. onResume() re-runs onCreate(), so layout, database
 * helper, cursor and listeners are rebuilt on each return and the list reflects changes made in
 * the other screens.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import banco.Crud;

import java.io.IOException;

public class TelaLotes extends Activity {
    Crud crud;
    SQLiteDatabase db;
    private ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_lotes);

        lista = findViewById(R.id.lista_lotes);

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Cursor cursor = crud.pesquisaLote();

        // Columns and view ids pair by position; SimpleCursorAdapter also needs an _id column,
        // which the click handler reads.
        String[] nomecampos = new String[]{"nome", "n_animais"};
        int[] idviews = new int[]{R.id.txt_lista_lote_nome, R.id.txt_lista_lote_animais};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getBaseContext(),
                R.layout.layout_lotes, cursor, nomecampos, idviews, 0);
        lista.setAdapter(adapter);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // List position equals cursor row because the adapter shows the rows in cursor
                    // order.
                    cursor.moveToPosition(position);
                    String codigo = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

                    Intent intent = new Intent(TelaLotes.this, AlteraLote.class);
                    intent.putExtra("codigo", codigo);
                    startActivity(intent);
                    onStop();

            }
        });

        Button btadicionar = findViewById(R.id.btn_lotes_add);
        btadicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(TelaLotes.this, AddLotes.class);
                startActivity(it);
                onStop();
            }
        });

        Button btsair = findViewById(R.id.btn_lotes_sair);
        btsair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch onResume() follows onCreate(), so the screen is built twice; each later
        // resume rebuilds it with a fresh query.
        onCreate(Bundle.EMPTY);
    }//Fim onResume
}
