/*
 * Shows the outcome of printing or deleting one voucher as a toast; mode 0 selects printing and
 * any other value selects deletion. On a successful delete it also removes the voucher from the
 * activity's full list and refreshes the tab count and the filtered view.
 */
package app.dorbevo.handlers;

import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

/**
 * Runnable que agrupa dos avisos sobre una ficha.
 * switch(mode):
 *   0 = resultado de imprimir la ficha
 *   otro = resultado de eliminar la ficha en el router
 */
public final class VoucherActionFeedback implements Runnable {
    public final MainActivity activity;
    public final RouterConfig voucher;
    public final boolean success;
    public final int mode;
    public VoucherActionFeedback(MainActivity a, boolean s, RouterConfig v, int m) { activity=a; success=s; voucher=v; mode=m; }
    @Override public void run() {
        switch (mode) {
            case 0: showPrintResult(); break;
            default: showDeleteResult(); break;
        }
    }
    private void showPrintResult() {
            // voucher.name is read only on success.
            Toast.makeText(activity, success ? "✓ Ficha " + voucher.name + " impresa con éxito" : "Error al comunicar con la impresora térmica", Toast.LENGTH_SHORT).show();
        }

    private void showDeleteResult() {
            if (success) {
                Toast.makeText(activity, "Ficha " + voucher.name + " eliminada.", Toast.LENGTH_SHORT).show();
                activity.allVouchers.remove(voucher);
                if (activity.vouchersTabButton != null) {
                    // The count comes from the list after the removal, so with 5 vouchers the tab
                    // reads Fichas (4).
                    activity.vouchersTabButton.setText("🎟️ Fichas (" + activity.allVouchers.size() + ")");
                }
                // Uses an empty query when the field or its text is null, then re-applies the
                // filter so the visible list no longer shows the deleted voucher.
                String query = activity.searchInput != null && activity.searchInput.getText() != null ? activity.searchInput.getText().toString() : "";
                activity.filterVouchers(query);
            } else {
                Toast.makeText(activity, "No se pudo eliminar la ficha en el router.", Toast.LENGTH_SHORT).show();
            }
        }

}
