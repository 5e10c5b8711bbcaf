/*
 * Lists recipes from Crud.pesquisaReceita() by name and links to the recipe screens. onCreate()
 * wires the buttons and the row click once, while onResume() replaces the cursor and adapter; the
 * row click reads the cursor field, so it always uses the rows currently shown. Tapping a row
 * opens AlteraReceita with the row's _id as codigo, and the edit button, which opens
 * EditarReceitas, is shown only when at least one recipe exists.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import banco.Crud;

import java.io.IOException;

public class TelaReceitas extends Activity {
    Crud crud;
    Button bt_editar;
    SimpleCursorAdapter adapter;
    Cursor cursor;
    private ListView lista;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_receitas);

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        bt_editar = findViewById(R.id.btn_telareceitas_criar);
        // Opens the editor without an id; onResume() hides this button while the recipe list is
        // empty.
        bt_editar.setOnClickListener(view -> {
            Intent it = new Intent(this, EditarReceitas.class);
            startActivity(it);
        });


        Button btadicionar = findViewById(R.id.btn_telareceitas_add);
        btadicionar.setOnClickListener(view -> {
            Intent it = new Intent(this, AddReceita.class);
            startActivity(it);
        });

        Button btsair = findViewById(R.id.btn_telareceitas_sair);
        btsair.setOnClickListener(view -> finish());


        lista = findViewById(R.id.lista_receitas);
        // cursor is set in onResume(), which runs before the list can be tapped.
        lista.setOnItemClickListener((parent, view, position, id) -> {
            cursor.moveToPosition(position);
            String codigo = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            Intent intent = new Intent(this, AlteraReceita.class);
            intent.putExtra("codigo", codigo);
            startActivity(intent);
        });



    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries on every resume, so recipes added or edited in other screens appear on return.
        // Cursor and adapter are replaced each time; the previous cursor is closed.
        if (cursor != null) cursor.close();
        cursor = crud.pesquisaReceita();

        // moveToFirst() returns false only for an empty result.
        if (!cursor.moveToFirst()) {
            bt_editar.setVisibility(View.GONE);
        } else {
            bt_editar.setVisibility(View.VISIBLE);
        }

        String[] campos = new String[]{"nome"};
        int[] idviews = new int[]{R.id.txt_lista_receitas_nome};

        // The adapter positions the cursor itself, so the moveToFirst() above does not shift which
        // row is shown first.
        adapter = new SimpleCursorAdapter(getBaseContext(),
                R.layout.layout_receitas, cursor, campos, idviews, 0);
        lista.setAdapter(adapter);
    }//Fim onResume
}
