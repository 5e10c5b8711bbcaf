/*
 * Exercises the item, lot and recipe lists reached from the settings screen, plus the recipe
 * editor. Tests add, edit and delete rows and check what each list shows after every step. Rows
 * are read from the adapters' cursors through Fluxo.linhas. volta pauses and resumes a list so it
 * queries again after a child screen has changed the database. Each test gets a fresh database
 * with three items, one lot of 20 animals and one recipe.
 */
package com.telnemex.app_produmixer;

import static com.telnemex.app_produmixer.Fluxo.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CadastrosTest {

    /** Ajustes as MainActivity opens it, then the button that opens the list. */
    static <T extends Activity> ActivityController<T> lista(int botao, Class<T> tela) {
        // A plain tap, with no "toque" extra, opens the ordinary settings screen.
        toca(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btn_menu);
        toca(abre(TelaAjustes.class), botao);
        // Returns the list as a controller so the test can later pause and resume it.
        return controla(tela);
    }

    static void tocaLinha(Activity tela, int lista, int posicao) {
        ListView view = tela.findViewById(lista);
        // Clicks with a null view. The list's item listener still receives the position and the
        // row id the adapter gives for it.
        view.performItemClick(null, posicao, view.getItemIdAtPosition(posicao));
    }

    /** Back on the list after another screen: it queries again. */
    static void volta(ActivityController<?> lista) {
        lista.pause().resume();
    }

    @Test
    public void itens() {
        ActivityController<TelaItens> itens = lista(R.id.btn_ajustes_itens, TelaItens.class);
        assertEquals("[FARELO, FENO, SILAGEM]", linhas(itens.get(), R.id.lista_itens, "nome").toString());

        toca(itens.get(), R.id.btn_itens_add);
        AddItem novo = abre(AddItem.class);
        toca(novo, R.id.btn_addintens_salvar);
        assertEquals("Todos os campos são obrigatórios!", ShadowToast.getTextOfLatestToast());
        escreve(novo, R.id.edit_item_nome, "MILHO");
        toca(novo, R.id.btn_addintens_salvar);
        assertEquals("Registro inserido com sucesso!", ShadowToast.getTextOfLatestToast());
        // A successful insert clears the name field and keeps the add screen open for another
        // item.
        assertEquals("", texto(novo, R.id.edit_item_nome));
        volta(itens);
        // Rows come back sorted by name, so MILHO lands between FENO and SILAGEM.
        assertEquals("[FARELO, FENO, MILHO, SILAGEM]", linhas(itens.get(), R.id.lista_itens, "nome").toString());

        // Position 2 of the sorted list is MILHO, so the edit screen opens with it loaded.
        tocaLinha(itens.get(), R.id.lista_itens, 2);
        AlteraItem altera = abre(AlteraItem.class);
        assertEquals("MILHO", texto(altera, R.id.edit_item_nome));
        escreve(altera, R.id.edit_item_nome, "MILHO MOIDO");
        toca(altera, R.id.btn_addintens_salvar);
        assertTrue(altera.isFinishing());
        volta(itens);
        assertEquals("[FARELO, FENO, MILHO MOIDO, SILAGEM]", linhas(itens.get(), R.id.lista_itens, "nome").toString());

        tocaLinha(itens.get(), R.id.lista_itens, 2);
        altera = abre(AlteraItem.class);
        toca(altera, R.id.btn_additens_deletar);
        // Cancelling the delete confirmation leaves the item and the screen as they were. Only the
        // positive button deletes.
        responde(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(altera.isFinishing());
        toca(altera, R.id.btn_additens_deletar);
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Registro deletado com sucesso!", ShadowToast.getTextOfLatestToast());
        volta(itens);
        assertEquals("[FARELO, FENO, SILAGEM]", linhas(itens.get(), R.id.lista_itens, "nome").toString());
    }

    @Test
    public void lotes() {
        ActivityController<TelaLotes> lotes = lista(R.id.btn_ajustes_lotes, TelaLotes.class);
        assertEquals("[20]", linhas(lotes.get(), R.id.lista_lotes, "n_animais").toString());

        toca(lotes.get(), R.id.btn_lotes_add);
        AddLotes novo = abre(AddLotes.class);
        escreve(novo, R.id.edit_lote_nome, "NOVILHAS");
        toca(novo, R.id.btn_addlotes_salvar);
        // A name alone isn't enough. Both the name and the number of animals are required.
        assertEquals("Todos os campos são obrigatórios!", ShadowToast.getTextOfLatestToast());
        escreve(novo, R.id.edit_lote_animais, "35");
        toca(novo, R.id.btn_addlotes_salvar);
        assertEquals("Registro inserido com sucesso!", ShadowToast.getTextOfLatestToast());
        volta(lotes);
        // Both columns are read from the same cursor, so the names and counts line up row by row.
        assertEquals("[LOTE 1, NOVILHAS]", linhas(lotes.get(), R.id.lista_lotes, "nome").toString());
        assertEquals("[20, 35]", linhas(lotes.get(), R.id.lista_lotes, "n_animais").toString());

        tocaLinha(lotes.get(), R.id.lista_lotes, 1);
        AlteraLote altera = abre(AlteraLote.class);
        assertEquals("35", texto(altera, R.id.edit_lote_animais));
        escreve(altera, R.id.edit_lote_animais, "40");
        toca(altera, R.id.btn_addlotes_salvar);
        volta(lotes);
        assertEquals("[20, 40]", linhas(lotes.get(), R.id.lista_lotes, "n_animais").toString());

        tocaLinha(lotes.get(), R.id.lista_lotes, 0);
        // Deleting a lot needs no confirmation. The tap alone removes LOTE 1, leaving only
        // NOVILHAS.
        toca(abre(AlteraLote.class), R.id.btn_addlotes_deletar);
        volta(lotes);
        assertEquals("[NOVILHAS]", linhas(lotes.get(), R.id.lista_lotes, "nome").toString());
    }

    @Test
    public void receitas() {
        ActivityController<TelaReceitas> receitas = lista(R.id.btn_ajustes_receitas, TelaReceitas.class);
        toca(receitas.get(), R.id.btn_telareceitas_add);
        AddReceita nova = abre(AddReceita.class);
        escreve(nova, R.id.edit_receita_nome, "VITELAS");
        toca(nova, R.id.btn_addreceita_salvar);
        // Saving a new recipe finishes its screen and opens the editor with that recipe selected
        // and no items.
        assertTrue(nova.isFinishing());
        EditarReceitas editor = abre(EditarReceitas.class);
        assertEquals("VITELAS", ((Spinner) editor.findViewById(R.id.spinner_receitas)).getSelectedItem());
        assertEquals(0, ((ListView) editor.findViewById(R.id.lista_addreceitas_itens)).getCount());
        volta(receitas);
        // VITELAS sorts after VACA SECA at position 1, which is the row the rename below opens.
        // TERMINACAO then sorts first.
        assertEquals("[VACA SECA, VITELAS]", linhas(receitas.get(), R.id.lista_receitas, "nome").toString());

        tocaLinha(receitas.get(), R.id.lista_receitas, 1);
        AlteraReceita altera = abre(AlteraReceita.class);
        escreve(altera, R.id.edit_receita_nome, "TERMINACAO");
        toca(altera, R.id.btn_addreceita_salvar);
        volta(receitas);
        assertEquals("[TERMINACAO, VACA SECA]", linhas(receitas.get(), R.id.lista_receitas, "nome").toString());

        tocaLinha(receitas.get(), R.id.lista_receitas, 1);
        // Position 1 is now VACA SECA, so after the confirmed delete only TERMINACAO is left.
        toca(abre(AlteraReceita.class), R.id.btn_addreceita_deletar);
        responde(DialogInterface.BUTTON_POSITIVE);
        volta(receitas);
        assertEquals("[TERMINACAO]", linhas(receitas.get(), R.id.lista_receitas, "nome").toString());
    }

    @Test
    public void editorDeReceita() {
        ActivityController<TelaReceitas> receitas = lista(R.id.btn_ajustes_receitas, TelaReceitas.class);
        toca(receitas.get(), R.id.btn_telareceitas_criar);
        EditarReceitas editor = abre(EditarReceitas.class);
        Spinner item = editor.findViewById(R.id.spinner_itens);
        // The editor opens on the first recipe, which already holds SILAGEM.
        assertEquals("[SILAGEM]", linhas(editor, R.id.lista_addreceitas_itens, "nome").toString());

        // espera(0) lets the spinner's selection listener run before the add button reads the
        // selection.
        item.setSelection(1);
        espera(0);
        toca(editor, R.id.btn_criarreceitas_additem);
        assertEquals("Todos os campos são obrigatórios!", ShadowToast.getTextOfLatestToast());
        // A lone dot isn't a number. It gets the invalid-value toast, while the empty field got
        // the required-fields toast.
        escreve(editor, R.id.edit_addreceitas_kg, ".");
        toca(editor, R.id.btn_criarreceitas_additem);
        assertEquals("Valor inválido!", ShadowToast.getTextOfLatestToast());
        escreve(editor, R.id.edit_addreceitas_kg, "2.5");
        toca(editor, R.id.btn_criarreceitas_additem);
        escreve(editor, R.id.edit_addreceitas_kg, "3");
        toca(editor, R.id.btn_criarreceitas_additem);
        // Adding the same item again updates its row instead of adding a second one. FENO keeps
        // the last value, 3 kg, and the update toast shows.
        assertEquals("Registro alterado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("[SILAGEM, FENO]", linhas(editor, R.id.lista_addreceitas_itens, "nome").toString());
        assertEquals("[5, 3]", linhas(editor, R.id.lista_addreceitas_itens, "kg_por_animal").toString());

        tocaLinha(editor, R.id.lista_addreceitas_itens, 0);
        assertEquals("SILAGEM", item.getSelectedItem());
        // Tapping a row puts its item back in the spinner and its kg in the field, written as a
        // double (5.0).
        assertEquals("5.0", texto(editor, R.id.edit_addreceitas_kg));

        ListView lista = editor.findViewById(R.id.lista_addreceitas_itens);
        // The long-click listener is called directly for row 1, FENO. Confirming the dialog
        // removes that row.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, lista.getItemIdAtPosition(1));
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[SILAGEM]", linhas(editor, R.id.lista_addreceitas_itens, "nome").toString());
    }
}
