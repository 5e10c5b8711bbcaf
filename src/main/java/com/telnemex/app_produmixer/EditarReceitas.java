/*
 * Edits the item lines of a recipe. Two spinners are filled from Crud with recipe names and item
 * names. Picking a recipe looks up its id and reloads the ListView through atualizaLista, and
 * picking an item stores its id. The add button either inserts the chosen item with the typed kg
 * per animal or changes the kg when that item is already in the recipe. Tapping a row copies its
 * item and kg back into the controls, and a long press deletes the row after confirmation. The
 * fields id_receita and id_item are set by the spinner listeners and read by the button and list
 * handlers, so every action works on the last selection.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditarReceitas extends Activity {

    /**
     * Kg per animal typed by the user, read with Double.parseDouble when adding or changing an
     * item.
     */
    EditText edit_kg_animal;
    private Spinner spinItem, spinReceitas;
    ArrayAdapter<String> adapter;
    AlertDialog alerta;

    Crud crud;
    Cursor cursorlista;
    private ListView lista;

    /**
     * Spinner labels taken from column 1 of each cursor row, in cursor order; a position in a list
     * matches the same position in its spinner.
     */
    private List<String> nomeitens = new ArrayList<>();
    private List<String> nomereceitas = new ArrayList<>();

    /**
     * Current selections, written by the spinner listeners; they stay 0 until each spinner's first
     * selection callback runs.
     */
    int id_receita, id_item;
    String nome_item, nome_receita;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_receitas);
        spinItem = findViewById(R.id.spinner_itens);
        spinReceitas = findViewById(R.id.spinner_receitas);

        try {
            crud = new Crud (getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An empty cursor fails moveToFirst, leaving the recipe spinner with no entries and so no
        // selection callback.
        Cursor cursorreceitas = crud.pesquisaReceita();
        if (cursorreceitas.moveToFirst())
        {
            do{
                nomereceitas.add(cursorreceitas.getString(1));
            }while(cursorreceitas.moveToNext());
        }
        cursorreceitas.close();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nomereceitas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinReceitas.setAdapter(adapter);
        // Opens on the recipe named in the "nome" extra (AddReceita's new one), else on the first.
        spinReceitas.setSelection(getIndex(spinReceitas, getIntent().getStringExtra("nome")));
        spinReceitas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The spinner calls this once on its first layout, so the list is filled for the
                // selected recipe without a tap.
                nome_receita = parent.getItemAtPosition(position).toString();
                // The id is looked up by the selected name, not by the spinner position.
                id_receita = crud.pesquisaReceita(nome_receita);
                atualizaLista(id_receita);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Cursor cursoritens = crud.pesquisaItem();
        if (cursoritens.moveToFirst())
        {
            do{
                nomeitens.add (cursoritens.getString(1));
            }while(cursoritens.moveToNext());
        }
        cursoritens.close();
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nomeitens);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinItem.setAdapter(spinnerAdapter);
        spinItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // This spinner also reports its first entry on layout, so id_item holds the first
                // item's id before any tap.
                nome_item = parent.getItemAtPosition(position).toString();
                id_item = crud.pesquisaItem(nome_item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        edit_kg_animal = findViewById(R.id.edit_addreceitas_kg);
        Button adiciona = findViewById(R.id.btn_criarreceitas_additem);
        adiciona.setOnClickListener(view -> {
            Cursor c;
            // Looks up an existing line for the recipe and item pair; its row count decides update
            // versus insert, e.g. a count of 1 sends the new kg to alterarItemReceita.
            c = crud.pesquisaItemReceita(id_receita, id_item);
            // An empty field is rejected; text that Double.parseDouble refuses, such as a lone
            // ".", gets its own message.
            try {
                // EditText.length() is the length of the current text, so only an empty field is
                // caught here.
                if(edit_kg_animal.length() < 1){
                    Toast.makeText(EditarReceitas.this, "Todos os campos são obrigatórios!", Toast.LENGTH_SHORT).show();
                }else if(c.getCount()>0){
                    //Item já existe na receita: altera o kg por animal
                    String res = crud.alterarItemReceita(id_receita, id_item, Double.parseDouble(edit_kg_animal.getText().toString()));
                    Toast.makeText(EditarReceitas.this, res, Toast.LENGTH_SHORT).show();
                    edit_kg_animal.setText("");
                    atualizaLista(id_receita);
                }else{
                    // Text such as "2.5" becomes 2.5 and is stored as the kg per animal of a new
                    // line.
                    double kg = Double.parseDouble(edit_kg_animal.getText().toString());
                    String result = crud.insereReceitaItem(id_receita, id_item, kg);
                    Toast.makeText(EditarReceitas.this, result, Toast.LENGTH_SHORT).show();
                    edit_kg_animal.setText("");
                    atualizaLista(id_receita);
                }
            } catch (NumberFormatException e) {
                Toast.makeText(EditarReceitas.this, "Valor inválido!", Toast.LENGTH_SHORT).show();
            }
            // Closed after the try, so the lookup cursor is released on every path, including an
            // invalid number.
            c.close();
        });

        lista = findViewById(R.id.lista_addreceitas_itens);
        this.lista.setOnItemLongClickListener((parent, view, position, id) -> {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(EditarReceitas.this);
            dialogo.setTitle("Atenção")
                    .setMessage("Você deseja deletar este item?")
                    .setNegativeButton("NÃO", (dialog, which) -> {
                        // Se "Não", apenas fechamos a janela
                        dialog.dismiss();
                    }).setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Executa o método de exclusão da classe Crud
                    long item = parent.getItemIdAtPosition(position);
                    String res = crud.deletaReceitaItem((int) item);
                    Toast.makeText(EditarReceitas.this, res, Toast.LENGTH_SHORT).show();
                    atualizaLista(id_receita);
                    dialog.dismiss();
                }
            } );
            alerta = dialogo.create();
            alerta.show();
            return true;
        });

        lista.setOnItemClickListener((parent, view, position, id) -> {
            long linha = parent.getItemIdAtPosition(position);
            Cursor c = ((SimpleCursorAdapter) lista.getAdapter()).getCursor();
            // moveToFirst only checks that the list cursor has rows; moveToPosition then reaches
            // the tapped row, whose item name selects the matching entry in spinItem and, through
            // its listener, updates id_item.
            if(c != null && c.moveToFirst()){
                c.moveToPosition(position);
                String nome = c.getString(c.getColumnIndexOrThrow("nome"));
                spinItem.setSelection(getIndex(spinItem, nome));
            }
            // The kg is read by a separate query on the row id; a stored 2.5 shows as "2.5" in the
            // field, ready for the add button to change.
            Cursor cur = crud.pesquisaLinhaReceita((int) linha);
            if(cur != null && cur.moveToFirst()){
                double peso = cur.getDouble(cur.getColumnIndexOrThrow("kg_por_animal"));
                edit_kg_animal.setText(String.valueOf(peso));
            }
            cur.close();
        });

        Button btsair = findViewById(R.id.btn_criarreceitas_sair);
        btsair.setOnClickListener(view -> finish());
    }

    /**
     * Rebuilds the list for one recipe. The previous list cursor is closed before it is replaced,
     * so only one list cursor stays open, and each call installs a new SimpleCursorAdapter. The
     * field binds column "nome" to the item text view and "kg_por_animal" to the kg view.
     */
    public void atualizaLista(int receita){
        // Definindo um array com os ids das views do layout que receberão os dados
        int[] idviews = new int[]{R.id.txt_lista_receitas_item_item, R.id.txt_lista_receitas_item_kg};

        if (cursorlista != null) cursorlista.close();
        cursorlista = crud.pesquisaCriaReceita(receita);

        // Definindo um array com os campos do banco de dados que deverão ser mostrados na lista
        String[] camposLista = new String[]{"nome", "kg_por_animal"};

        // Instancia o adapter que irá definir a origem dos dados e como estes serão mostrados
        SimpleCursorAdapter adapterlista = new SimpleCursorAdapter(
                getBaseContext(), //Contexto da aplicação
                R.layout.layout_criareceitas, //Layout utilizado para visualização
                cursorlista, //Origem dos dados
                camposLista, //Campos do banco de dados que serao utilizados
                idviews, //Campos do layout que receberão os dados
                0);//Flag

        // Define o Adapter para a ListView
        lista.setAdapter(adapterlista);
    }

    /**
     * Linear scan that returns the last position whose item equals myString, or 0 when none
     * matches or myString is null; with items ["milho","soja"], "soja" gives 1 and "trigo" gives
     * 0.
     */
    private int getIndex(Spinner spinner, String myString){
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).equals(myString)){
                index = i;
            }
        }
        return index;
    }

}
