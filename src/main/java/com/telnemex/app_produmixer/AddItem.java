/*
 * Adds one item by name. On save it opens a Crud, rejects an empty name with a toast, and
 * otherwise passes the name to insereItem, shows the returned text and clears the field for the
 * next entry. Cancel closes the screen.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;

public class AddItem extends Activity {

    EditText nome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);


        //Botão Salvar
        Button salvar = findViewById(R.id.btn_addintens_salvar);
        salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Crud is built on every click, using the base context.
                Crud crud = null;
                try {
                    crud = new Crud(getBaseContext());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                nome = findViewById(R.id.edit_item_nome);
                String nomeString = nome.getText().toString();

                //Caso não tenha preenchido todos os campos
                if(nomeString.length()<1){
                    Toast.makeText(getApplicationContext(), "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
                }
                else {
                    String resultado = crud.insereItem(nomeString);
                    Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                    // Clearing the field keeps the screen open, so several items can be added in a
                    // row.
                    nome.setText("");
                }
            }
        });

        // AlteraItem also uses the activity_add_item layout, so its delete button is hidden while
        // adding.
        findViewById(R.id.btn_additens_deletar).setVisibility(View.INVISIBLE);

        //Botão Cancelar
        Button btsair = findViewById(R.id.btn_additens_sair);
        btsair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
