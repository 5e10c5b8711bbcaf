/*
 * Adds a lot from a name and an animal count. Save requires both fields to be non-empty, converts
 * the count with parseInt, passes both to insereLote, shows the returned text and clears the
 * fields for another entry. Empty fields and a count that is not an integer each get their own
 * toast, and the typed values stay. The delete button of the layout, which AlteraLote also uses,
 * is hidden, and cancel finishes the screen.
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

public class AddLotes extends Activity {

    EditText nome,animais;
    Button salvar, deletar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lotes);

        nome = findViewById(R.id.edit_lote_nome);
        animais = findViewById(R.id.edit_lote_animais);
        deletar = findViewById(R.id.btn_addlotes_deletar);
        // Hidden because a lot only exists after this screen saves it; deletion is offered by
        // AlteraLote.
        deletar.setVisibility(View.INVISIBLE);

        //Botão Salvar
        salvar=findViewById(R.id.btn_addlotes_salvar);
        salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Crud is opened for each save click.
                Crud crud = null;
                try {
                    crud = new Crud(getBaseContext());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String nomeString = nome.getText().toString();
                String animaisString = animais.getText().toString();

                // This check only covers emptiness. A name "A" with an empty count goes to the
                // else branch, while a count "abc" passes here and reaches the catch below.
                if((nomeString.length()>=1) && (animaisString.length()>=1)) {
                    // parseInt needs the animal count to be a plain integer such as "25". Any
                    // other text, or one too large, gets its own message.
                    try {
                        // parseInt runs before insereLote is called, so a bad count inserts
                        // nothing.
                        String resultado = crud.insereLote(nomeString, Integer.parseInt(animaisString));
                        Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                        // The fields are cleared only after insereLote has returned.
                        nome.setText("");
                        animais.setText("");
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Valor inválido!", Toast.LENGTH_SHORT).show();
                    }
                }
                //Caso não tenha preenchido todos os campos
                else {
                    Toast.makeText(getApplicationContext(), "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Botão Cancelar
        Button btsair = findViewById(R.id.btn_addlotes_sair);
        btsair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
