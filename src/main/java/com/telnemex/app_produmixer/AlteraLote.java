/*
 * Edits or deletes an existing lot, reusing the add-lots layout. It loads the name and animal
 * count from pesquisaLote using the "codigo" extra. Save needs both fields filled and an integer
 * count, then calls alteraLote and closes. Delete calls deletaLote on the first tap, and each
 * operation's returned text is shown in a toast.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;

public class AlteraLote extends Activity {


    private String codigo;
    private EditText nome, n_animais;
    private Button alterar, deletar;
    private Cursor cursor;
    Crud crud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lotes);

        // The lot id arrives as text and is parsed with parseInt before each Crud call.
        codigo = getIntent().getStringExtra("codigo");

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Localiza campos Botão
        deletar = findViewById(R.id.btn_addlotes_deletar);
        alterar = findViewById(R.id.btn_addlotes_salvar);

        //Localiza campos Editar texto
        nome =  findViewById(R.id.edit_lote_nome);
        n_animais = findViewById(R.id.edit_lote_animais) ;


        // The row is read without moving the cursor, so pesquisaLote must return it already on the
        // lot's row.
        cursor = crud.pesquisaLote(Integer.parseInt(codigo));

        nome.setText(cursor.getString(cursor.getColumnIndexOrThrow("nome")));
        // The count is read as a string and shown unchanged as text.
        n_animais.setText(cursor.getString(cursor.getColumnIndexOrThrow("n_animais")));
        cursor.close();


        //Botão Alterar
        alterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Caso não tenha preenchido todos os campos
                if((nome.getText().toString().length()<1) || (n_animais.getText().toString().length()<1))
                {
                    Toast.makeText(getApplicationContext(), "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The animal count must be a plain integer for parseInt, else the screen stays.
                    try {
                        // Both parseInt calls are inside the try, so nothing is changed unless
                        // both the id and the count parse.
                        String resultado = crud.alteraLote(Integer.parseInt(codigo),
                                nome.getText().toString(),
                                Integer.parseInt(n_animais.getText().toString()));
                        Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                        finish();
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Valor inválido!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //Botão Deletar
        deletar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike AlteraItem, there is no confirmation dialog; one tap deletes the lot and
                // closes the screen.
                String resultado = crud.deletaLote(Integer.parseInt(codigo));
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        //Botão Cancelar
        Button btsair = findViewById(R.id.btn_addlotes_sair);
        // Cancel leaves without saving any change in the fields.
        btsair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
