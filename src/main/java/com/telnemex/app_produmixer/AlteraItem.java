/*
 * Edits or deletes an existing item, reusing the add-item layout. The "codigo" extra is parsed to
 * an int for pesquisaItem, alteraItem and deletaItem. The current name is loaded into the field,
 * and save requires a non-empty name, calls alteraItem and closes. Delete first asks for
 * confirmation in a dialog, and each operation's returned text is shown in a toast.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;

public class AlteraItem extends Activity {

    private String codigo;
    private EditText nome;
    private Button alterar;
    private Cursor cursor;
    Crud crud;
    AlertDialog alerta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);

        // codigo must be integer text, because it is parsed with parseInt on every database call.
        codigo = getIntent().getStringExtra("codigo");

        try {
            // One Crud is opened per screen and shared by all the handlers.
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        nome =  findViewById(R.id.edit_item_nome);
        alterar = findViewById(R.id.btn_addintens_salvar);
        Button deletar = findViewById(R.id.btn_additens_deletar);

        // getString is called without moving the cursor, so pesquisaItem must return it already
        // positioned on the item's row.
        cursor = crud.pesquisaItem(Integer.parseInt(codigo));

        nome.setText(cursor.getString(cursor.getColumnIndexOrThrow("nome")));
        // The cursor is only needed to fill the field, so it is closed right away.
        cursor.close();

        //Botão Alterar
        alterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Caso não tenha preenchido todos os campos
                if(nome.getText().toString().length()<1)
                {
                    Toast.makeText(getApplicationContext(), "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The name is read again from the field at click time, so the user's edits are
                    // what gets saved.
                    String resultado = crud.alteraItem(Integer.parseInt(codigo), nome.getText().toString());
                    Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        //Botão Deletar
        deletar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs a second confirmation. NÃO only dismisses the dialog and keeps
                // the screen open.
                AlertDialog.Builder builder = new AlertDialog.Builder(AlteraItem.this);
                builder.setTitle("Atenção")
                        .setMessage("Você deseja deletar este Item? (Deletar um Item pode afetar as receitas já criadas!)")
                        .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the SIM button reaches deletaItem, and the screen closes
                        // afterwards.
                        String resultado = crud.deletaItem(Integer.parseInt(codigo));
                        Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        finish();
                    }
                });
                alerta = builder.create();
                alerta.show();
            }
        });


        //Botão Cancelar
        Button sair = findViewById(R.id.btn_additens_sair);
        // Cancel leaves without saving any change in the field.
        sair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
