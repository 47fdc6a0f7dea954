package com.evsarex.tv

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsarex.tv.adapter.CategoryAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BrowseTest : AppTestSupport() {
    private fun MainActivity.focusedRow(id: Int): Int {
        val list = v<RecyclerView>(id)
        val focused = list.findFocus() ?: return -1
        return list.getChildAdapterPosition(generateSequence(focused) { it.parent as? View }.first { it.parent === list })
    }

    private fun MainActivity.background(id: Int, row: Int): Int? =
        v<RecyclerView>(id).getChildAt(row).background?.let { shadowOf(it).createdFromResId }

    /** Job 5: OK opens the overlay on the playing group; D-pad moves across categories and channels; Back or 3 minutes hide it. */
    @Test
    fun job5_browse() {
        val main = signedInXtream()
        main.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(main.shown(R.id.uiOverlay))
        assertEquals(listOf("World News", "City News"), main.rows(R.id.channelList))
        assertEquals(R.drawable.list_item_playing, main.background(R.id.channelList, 0))
        assertEquals(R.drawable.list_item_playing, main.background(R.id.categoryList, 2))
        main.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, main.focusedRow(R.id.channelList))
        assertEquals(R.drawable.list_item_focused, main.background(R.id.channelList, 0))
        main.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, main.focusedRow(R.id.channelList))
        main.press(KeyEvent.KEYCODE_DPAD_DOWN)
        main.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, main.focusedRow(R.id.channelList))
        main.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("Sports One", "Sports Max"), main.rows(R.id.channelList))
        main.press(KeyEvent.KEYCODE_DPAD_LEFT)
        main.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(5, main.rows(R.id.channelList).size)
        main.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1, main.focusedRow(R.id.categoryList))
        main.press(KeyEvent.KEYCODE_BACK)
        assertFalse(main.shown(R.id.uiOverlay))

        main.press(KeyEvent.KEYCODE_DPAD_CENTER)
        idle(179_000)
        assertTrue(main.shown(R.id.uiOverlay))
        idle(1_000)
        assertFalse(main.shown(R.id.uiOverlay))
    }

    /** A category row shifted by an insertion above it reports its current position. */
    @Test
    fun categoryRowReportsItsCurrentPosition() {
        val main = launch().get()
        val reported = mutableListOf<Pair<String, Int>>()
        val adapter = CategoryAdapter(listOf("News", "Sports"), "News", null, { name, pos -> reported += name to pos }, { })
        val list = RecyclerView(main).apply { layoutManager = LinearLayoutManager(main); itemAnimator = null; this.adapter = adapter }
        fun sports(): View {
            list.layOut()
            return (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.categoryName).text == "Sports" }
        }
        sports()
        adapter.updateList(listOf("Favorite", "News", "Sports"), "News", null)
        sports().performClick()
        assertEquals(listOf("Sports" to 2), reported)
    }

    /** Job 8: a long press and OK make a favorite, listed under Favorite and kept across restarts. */
    @Test
    fun job8_favorites() {
        val main = signedInXtream()
        main.press(KeyEvent.KEYCODE_DPAD_CENTER)
        main.rows(R.id.channelList)
        main.v<RecyclerView>(R.id.channelList).getChildAt(1).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val saved = main.getSharedPreferences("NSTV_FAV", Context.MODE_PRIVATE).getStringSet("fav_ids", null)
        assertEquals(setOf("xtream:102"), saved)

        val restarted = launch().get()
        waitFor("auto sign-in") { restarted.signedIn() }
        restarted.press(KeyEvent.KEYCODE_DPAD_CENTER)
        restarted.press(KeyEvent.KEYCODE_DPAD_LEFT)
        restarted.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(listOf("City News"), restarted.rows(R.id.channelList))
    }

    /** Job 9: the master menu's search matches names on the IME search action; a result plays. */
    @Test
    fun job9_search() {
        val main = signedInXtream()
        main.press(KeyEvent.KEYCODE_BACK)
        main.v<View>(R.id.btnSearchLayout).performClick()
        assertTrue(main.shown(R.id.searchOverlay))
        val box = main.v<EditText>(R.id.searchBox)
        box.setText("SPORTS")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Sports One", "Sports Max"), main.rows(R.id.searchResultList))
        server.reset()
        main.v<RecyclerView>(R.id.searchResultList).getChildAt(0).performClick()
        assertFalse(main.shown(R.id.searchOverlay))
        waitFor("Sports One") { "/live/demo/demo1234/201.m3u8" in streamPaths() }
    }

    /** Job 11: Back opens the master menu, All closes it, three counted Backs leave; Exit leaves. */
    @Test
    fun job11_masterMenuAndBack() {
        val main = signedInXtream()
        main.press(KeyEvent.KEYCODE_BACK)
        assertTrue(main.shown(R.id.masterMenu))
        main.v<View>(R.id.btnAllLayout).performClick()
        assertFalse(main.shown(R.id.masterMenu))
        idle(2_000)
        repeat(4) { main.press(KeyEvent.KEYCODE_BACK) }
        assertFalse(main.isFinishing)
        main.press(KeyEvent.KEYCODE_BACK)
        assertTrue(main.isFinishing)

        val other = launch().get()
        waitFor("auto sign-in") { other.signedIn() }
        other.press(KeyEvent.KEYCODE_BACK)
        other.v<View>(R.id.btnExitLayout).performClick()
        assertTrue(other.isFinishing)
    }
}
