/*
 * Shows every item returned by Crud.pesquisaItem() in a list, with the nome column in each row.
 * Tapping a row opens AlteraItem with that row's _id as the codigo extra, the add button opens
 * AddItem, and exit finishes the screen. onResume() re-runs onCreate(), so layout, database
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

public class TelaItens extends Activity {
    Crud crud;
    SQLiteDatabase db;
    private ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_itens);

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Cursor cursor = crud.pesquisaItem();

        // SimpleCursorAdapter also needs an _id column in the cursor; the click handler reads that
        // same column.
        String[] nomecampos = new String[]{"nome"};
        int[] idviews = new int[]{R.id.txt_lista_item_nome};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getBaseContext(),
                R.layout.layout_itens, cursor, nomecampos, idviews, 0);

        lista = findViewById(R.id.lista_itens);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                    // List position equals cursor row because the adapter shows the rows in cursor
                    // order.
                    cursor.moveToPosition(position);
                    String codigo = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

                    Intent intent = new Intent(TelaItens.this, AlteraItem.class);
                    intent.putExtra("codigo", codigo);
                    startActivity(intent);
                    onStop();


            }
        });

        Button btadicionar = findViewById(R.id.btn_itens_add);
        btadicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(TelaItens.this, AddItem.class);
                startActivity(it);
                onStop();
            }
        });


        Button btsair = findViewById(R.id.btn_itens_sair);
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
