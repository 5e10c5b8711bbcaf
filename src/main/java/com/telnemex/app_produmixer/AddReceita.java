/*
 * Creates a recipe from a name and goes straight on to EditarReceitas. Save inserts the name with
 * insereReceita, and on a positive result it reads recipes through pesquisaReceitaOrdemId. It then
 * sends the nome of the cursor's last row as the "nome" extra and finishes this screen. An empty
 * name, a failed insert or an empty cursor each show their own toast and keep the screen open.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;

public class AddReceita extends Activity {

    EditText nome;
    /**
     * Reassigned with a new Crud on every save click.
     */
    Crud crud;
    Button salvar,sair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_receita);

        salvar = findViewById(R.id.btn_addreceita_salvar);
        nome = findViewById(R.id.edit_receita_nome);
        sair = findViewById(R.id.btn_addreceita_sair);

        //Botão Salvar
        salvar.setOnClickListener(v -> {

            try {
                crud = new Crud(getBaseContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Atualiza String nome
            String nomeString = nome.getText().toString();

            //Caso não preencha todos os campos
            if (nomeString.length() < 1) {
                Toast.makeText(getApplicationContext(), "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
            } else {

                //Salva nova receita
                long res = crud.insereReceita(nomeString);
                // Only a result above zero counts as success; zero or a negative value shows the
                // insert error.
                if (res > 0) {

                    //Pesquisa para pegar nome da nova receita
                    Cursor c = crud.pesquisaReceitaOrdemId();
                    // The name passed on comes from the cursor's last row; with no rows,
                    // moveToLast is false and the error toast is shown.
                    if (c.moveToLast()){

                        //Chamada de proxima tela
                        Intent i = new Intent(AddReceita.this , EditarReceitas.class);
                        // The next screen receives the recipe under the key "nome", not by id.
                        i.putExtra("nome", c.getString(c.getColumnIndex("nome")));
                        startActivity(i);
                        // Finishing here means going back from the editor does not return to this
                        // creation form.
                        finish();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Erro ao buscar nova receita!", Toast.LENGTH_SHORT).show();
                    }
                    // The cursor is closed on both branches; finish() does not stop the rest of
                    // this handler, so this line still runs after startActivity.
                    c.close();
                } else {
                    Toast.makeText(getApplicationContext(), "Erro ao inserir nova receita!", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // No recipe exists yet while it is being added, so delete is hidden.
        findViewById(R.id.btn_addreceita_deletar).setVisibility(View.INVISIBLE);

        //Botão Cancelar
        sair.setOnClickListener(view -> finish());
    }
}
