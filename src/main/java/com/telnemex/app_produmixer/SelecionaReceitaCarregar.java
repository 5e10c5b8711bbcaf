/*
 * Lets the user pick a batch and a recipe stored in the local database before a loading run. Both
 * spinners are filled with column 1 of their query; choosing a batch stores its name and id, and
 * choosing a recipe stores its name and id and refreshes the item list through atualizaLista.
 * Iniciar asks for control or normal mode and opens the matching loading screen with the ids,
 * names, network id and the batch's column 2 as the number of animals. It does so only when the
 * current recipe's item list has rows. The spinner listeners write the fields that the dialog
 * buttons read.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelecionaReceitaCarregar extends Activity {

    Crud crud;
    Cursor cursorlista;
    AlertDialog alerta;
    /**
     * rede is the network id string sent by MainActivity. The intents MainActivity builds set no
     * "ssid" extra, so ssid is null when opened from there.
     */
    String nome_receita, nome_lote, rede, ssid;
    ConnectivityManager connectivityManager;
    ListView lista;
    /**
     * Set by the spinner listeners; Android also reports the initial selection of a non-empty
     * spinner, so they normally hold the first entries' ids. They stay 0 and the names stay null
     * while a list is empty.
     */
    long id_lote, id_receita;

    // List variables
    private List<String> nomelotes = new ArrayList<>();
    private List<String> nomereceitas = new ArrayList<>();

    // View variables
    private Spinner spinlotes;
    private Spinner spinReceitas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleciona_receita_carregar);

        // Setup extras

        rede = getIntent().getStringExtra("rede");

        ssid = getIntent().getStringExtra("ssid");

        // ========> Variable setup
        spinlotes = findViewById(R.id.spinner_selecionar_lote);
        spinReceitas = findViewById(R.id.spinner_seleciona_receita);
        lista = findViewById(R.id.lista_seleciona_receita);

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Cursor cursorlotes = crud.pesquisaLote();

        // moveToFirst returns false on an empty result, which leaves nomelotes empty and the
        // spinner without entries.
        if (cursorlotes.moveToFirst()) {

            do {

                // Only the name in column 1 is kept, and the id is looked up again by name on
                // selection, so two batches with the same name resolve to whichever row
                // pesquisaLote(String) returns.
                nomelotes.add(cursorlotes.getString(1));

            } while (cursorlotes.moveToNext());

        }
        cursorlotes.close();

        // ====> Adapter setup
        ArrayAdapter<String> adapter2;
        adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nomelotes);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinlotes.setAdapter(adapter2);

        spinlotes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View view, int position, long id) {

                nome_lote = av.getItemAtPosition(position).toString();

                id_lote = crud.pesquisaLote(nome_lote);

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Cursor cursorreceitas = crud.pesquisaReceita();

        if (cursorreceitas.moveToFirst()) {

            do {

                nomereceitas.add(cursorreceitas.getString(1));

            } while (cursorreceitas.moveToNext());

        }
        cursorreceitas.close();

        // ====> Setup Spinner

        ArrayAdapter<String> adapter;

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nomereceitas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinReceitas.setAdapter(adapter);

        spinReceitas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View view, int position, long id) {

                nome_receita = av.getItemAtPosition(position).toString();

                id_receita = crud.pesquisaReceita(nome_receita);

                // The long id is narrowed to int for the item query.
                atualizaLista((int)id_receita);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // ========> Iniciar Button

        Button iniciar = findViewById(R.id.btn_seleciona_iniciar);

        iniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                final AlertDialog.Builder builder = new AlertDialog.Builder(SelecionaReceitaCarregar.this);
                builder.setTitle("Atenção")
                        .setMessage("Escolha um modo de operação:")
                        .setNegativeButton("MODO CONTROLE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                                // The count is the number of items in the currently shown recipe;
                                // a recipe with no items cannot start.
                                if (lista.getCount() > 0) {

                                    try {

                                        Intent it = new Intent(SelecionaReceitaCarregar.this, TelaCarregarControle.class);
                                        it.putExtra("codigolote", String.valueOf(id_lote));
                                        it.putExtra("codigoreceita", String.valueOf(id_receita));
                                        it.putExtra("nomelote", nome_lote);
                                        it.putExtra("nomereceita", nome_receita);
                                        it.putExtra("rede", rede);
                                        // A failure while reading the batch row, column 2
                                        // included, is caught and shown in a toast, and this
                                        // screen stays open.
                                        Cursor lote = crud.pesquisaLote((int)id_lote);
                                        it.putExtra("numeroanimais", lote.getString(2));
                                        lote.close();
                                        // Finishing before starting removes this screen from the
                                        // back stack, so Back on the loading screen skips it.
                                        finish();
                                        startActivity(it);

                                    } catch (Exception e) {

                                        Toast.makeText(SelecionaReceitaCarregar.this, "NÃO FOI POSSÍVEL CARREGAR! " + e.getMessage(), Toast.LENGTH_SHORT).show();

                                    }

                                } else {

                                    Toast.makeText(SelecionaReceitaCarregar.this, "NÃO HÁ ITENS INSERIDOS NA RECEITA!", Toast.LENGTH_SHORT).show();

                                }

                            }
                        })
                        .setPositiveButton("MODO NORMAL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                                if (lista.getCount() > 0) {

                                    try {

                                        // Same extras as control mode; only the target screen
                                        // differs.
                                        Intent it = new Intent(SelecionaReceitaCarregar.this, TelaCarregar.class);
                                        it.putExtra("codigolote", String.valueOf(id_lote));
                                        it.putExtra("codigoreceita", String.valueOf(id_receita));
                                        it.putExtra("nomelote", nome_lote);
                                        it.putExtra("nomereceita", nome_receita);
                                        it.putExtra("rede", rede);
                                        Cursor lote = crud.pesquisaLote((int)id_lote);
                                        it.putExtra("numeroanimais", lote.getString(2));
                                        lote.close();
                                        finish();
                                        startActivity(it);

                                    } catch (Exception e) {

                                        Toast.makeText(SelecionaReceitaCarregar.this, "NÃO FOI POSSÍVEL CARREGAR! " + e.getMessage(), Toast.LENGTH_SHORT).show();

                                    }

                                } else {

                                    Toast.makeText(SelecionaReceitaCarregar.this, "NÃO HÁ ITENS INSERIDOS NA RECEITA!", Toast.LENGTH_SHORT).show();

                                }

                            }
                        });


                alerta = builder.create();
                alerta.show();

            }
        });

        // Sair

        Button sair = findViewById(R.id.btn_seleciona_sair);

        sair.setOnClickListener(new Button.OnClickListener() {

            @Override

            public void onClick (View v) {

                // Closes this screen only; the Wi-Fi network is left as it is.
                finish();

            }

        });



    }

    /**
     * Replaces the list's cursor with the items of the given recipe and maps columns "nome" and
     * "kg_por_animal" to the two text views of each row. SimpleCursorAdapter requires the cursor
     * to include an "_id" column.
     */
    public void atualizaLista(int receita) {

        // Lista

        int[] idviews = new int[]{R.id.txt_lista_receitas_item_item, R.id.txt_lista_receitas_item_kg};

        String[] nomecolunas;

        SimpleCursorAdapter adapterlista;

        // The previous recipe's cursor is closed before a new one is opened, so only one stays
        // open per selection.
        if (cursorlista != null) cursorlista.close();
        cursorlista = crud.pesquisaCriaReceita(receita);

        nomecolunas = new String[]{"nome", "kg_por_animal"};

        adapterlista = new SimpleCursorAdapter(getBaseContext(),

                R.layout.layout_criareceitas, cursorlista, nomecolunas, idviews, 0);

        lista.setAdapter(adapterlista);

    }
}
