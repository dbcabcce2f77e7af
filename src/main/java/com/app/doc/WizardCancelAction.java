/*
 * Swing action that ignores its event and calls cancel on the wizard it was created with.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class WizardCancelAction extends AbstractAction {
    final DataSourceWizard this$0;

    WizardCancelAction(DataSourceWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.cancel();
    }
}
