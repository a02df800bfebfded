/*
 * Adds remote-control shortcuts to a ListView or GridView through a single key listener. On each
 * key press it reads the item count, the selected position and the column count. From these it
 * sets a page step of 10 items for single-column views, or three rows' worth for grids. Each move
 * goes through select(), which also pulls focus onto the view. Keys it does not handle return
 * false so the view's own navigation runs. install replaces any key listener already set on the
 * view.
 */
package com.lanrono.maraplayer.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Uzun listelerde uzaktan kumanda kısayolları: sayfa atlama (PAGE, CHANNEL, medya tuşları),
 * başa/sona gitme (MOVE_HOME / MOVE_END) ve ilk/son satırda yön tuşuyla sarma.
 */
public final class ListNav {

    /** Tek sütunlu listelerde sayfa atlama adımı. */
    public static final int STEP = 10;

    /**
     * Static helpers only; no instances.
     */
    private ListNav() {}

    /** @param list ListView veya GridView. */
    public static void install(final AbsListView list) {
        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events act, so each press moves once and key-ups pass through.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                final int count = list.getCount();
                if (count == 0) return false;
                final int pos = list.getSelectedItemPosition();
                // With nothing selected, such as in touch mode, no shortcut applies.
                if (pos < 0) return false;
                // Clamps the column count to at least 1, so the divisions and modulo below never
                // use zero.
                final int cols = list instanceof GridView
                        ? Math.max(1, ((GridView) list).getNumColumns()) : 1;
                // A 5-column grid jumps 15 items per page; a list jumps 10.
                final int row = cols > 1 ? cols * 3 /*ızgarada üç satır*/ : STEP;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        // Clamped to the last item: with 100 items, a page down from position 95
                        // lands on 99.
                        select(list, Math.min(count - 1, pos + row));
                        return true;
                    case KeyEvent.KEYCODE_PAGE_UP:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        select(list, Math.max(0, pos - row));
                        return true;
                    case KeyEvent.KEYCODE_MOVE_HOME:
                        select(list, 0);
                        return true;
                    case KeyEvent.KEYCODE_MOVE_END:
                        select(list, count - 1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Son satırdan aşağı → ilk satırın aynı sütunu.
                        if (pos / cols == (count - 1) / cols && event.getRepeatCount() == 0) {
                            select(list, cols > 1 ? pos % cols : 0); // başa dön
                            return true;
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // İlk satırdan yukarı → son satırın aynı sütunu (yoksa bir üst satır).
                        if (pos < cols && event.getRepeatCount() == 0) {
                            int target = count - 1;
                            if (cols > 1) {
                                int mine = pos % cols;
                                // With 4 columns and 10 items, position 1 maps to 8 + 1 = 9.
                                // Position 3 maps to 11, which is past the end, so it moves up one
                                // row to 7.
                                target = (target / cols) * cols + mine;
                                if (target >= count) target -= cols;
                                if (target < 0) target = count - 1;
                            }
                            select(list, target);
                            return true;
                        }
                        return false; // diğer satırlarda normal hareket
                    default:
                        return false;
                }
            }
        });
    }

    private static void select(AbsListView list, int position) {
        // The selection is set first, then focus is requested, so the chosen item is highlighted
        // even when focus was elsewhere.
        list.setSelection(position);
        list.requestFocus();
    }
}
