/*
 * Edits or deletes one recipe chosen by the "codigo" extra, reusing the add-recipe layout. On
 * creation it loads the recipe's current name into a text field. From there the save button
 * renames the recipe, the delete button removes it after a confirmation dialog, and the exit
 * button just closes the screen. Renaming and deleting each show the string Crud returns in a
 * Toast and then finish the activity.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;

public class AlteraReceita extends Activity {

    /**
     * Recipe key kept as the text of the "codigo" extra; every use parses it with
     * Integer.parseInt, so a missing or non-numeric extra throws at that point.
     */
    private String codigo;
    private EditText nome;
    private Button alterar;
    private Cursor cursor;
    AlertDialog alerta;

    Crud crud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_receita);

        //Pega a intent
        Intent intent = getIntent();
        codigo = intent.getStringExtra("codigo");

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        nome = findViewById(R.id.edit_receita_nome);
        alterar = findViewById(R.id.btn_addreceita_salvar);

        // The cursor is read only for the initial name and closed right away, so later edits of
        // the field are not tied to it.
        cursor = crud.pesquisaReceita(Integer.parseInt(codigo));
        nome.setText(cursor.getString (cursor.getColumnIndex("nome")));
        cursor.close();

        alterar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an empty name is refused; a name made only of spaces has length of at least
                // 1 and is saved.
                if (nome.getText().toString().length() < 1){
                    Toast.makeText(getApplicationContext(), "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
                }else{
                    //Executa o método de edição no CRUD
                    String resultado = crud.alteraReceita(Integer.parseInt(codigo), nome.getText().toString());
                    Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });


        Button excluir =findViewById(R.id.btn_addreceita_deletar);
        excluir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialogo = new AlertDialog.Builder(AlteraReceita.this);
                dialogo.setTitle("Atenção")
                        .setMessage("Você deseja excluir esta Receita? (Excluir uma Receita pode afetar receitas já criadas!)")
                        .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Se "Não", apenas fechamos a janela
                                dialog.dismiss();
                            }
                        }).setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Executa o método de exclusão no CRUD
                        String resultado = crud.deletaReceita(Integer.parseInt(codigo));
                        Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                        finish();
                        dialog.dismiss();
                    }
                } );
                // The created dialog is kept in the field alerta, while the builder is local to
                // this click.
                alerta = dialogo.create();
                alerta.show();
            }
        });

        Button sair =findViewById(R.id.btn_addreceita_sair);
        sair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

}
