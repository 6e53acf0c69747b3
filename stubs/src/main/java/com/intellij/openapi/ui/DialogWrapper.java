// Stand-in for the IDE host: a real modal Swing dialog with the subclass's centre panel, a line for the
// validation message, and OK and Cancel buttons. OK runs doValidate first: a message stays in the
// dialog (and is printed), otherwise doOKAction runs.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final JDialog myDialog = new JDialog((Window)null, JDialog.DEFAULT_MODALITY_TYPE);
  private final JLabel myErrorLabel = new JLabel(" ");
  private final Action myOKAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      ValidationInfo info = doValidate();
      if (info != null) {
        myErrorLabel.setText(info.message);
        System.out.println("[" + getTitle() + "] " + info.message);
        return;
      }
      myErrorLabel.setText(" ");
      doOKAction();
    }
  };
  private final Action myCancelAction = new AbstractAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };
  private int myExitCode = CANCEL_EXIT_CODE;

  /**
   * The project is ignored and the dialog gets no owner window; the IDE's DialogWrapper uses the
   * project to pick the parent frame.
   */
  protected DialogWrapper(Project project) {
  }

  /**
   * Both arguments are ignored here; the IDE parents the dialog to this component.
   */
  protected DialogWrapper(Component parent, boolean canBeParent) {
  }

  protected abstract JComponent createCenterPanel();

  protected void init() {
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton okButton = new JButton(myOKAction);
    buttons.add(okButton);
    buttons.add(new JButton(myCancelAction));
    myErrorLabel.setForeground(Color.RED);
    JPanel south = new JPanel(new BorderLayout());
    south.add(myErrorLabel, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(createCenterPanel(), BorderLayout.CENTER);
    content.add(south, BorderLayout.SOUTH);
    myDialog.setContentPane(content);
    myDialog.getRootPane().setDefaultButton(okButton);
    myDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    myDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doCancelAction();
      }
    });
    myDialog.pack();
  }

  public void pack() {
    myDialog.pack();
  }

  protected ValidationInfo doValidate() {
    return null;
  }

  public String getTitle() {
    return myDialog.getTitle();
  }

  public void setTitle(String title) {
    myDialog.setTitle(title);
  }

  protected void setOKButtonText(String text) {
    myOKAction.putValue(Action.NAME, text);
  }

  public Action getOKAction() {
    return myOKAction;
  }

  /** The validation message the dialog shows, or null. */
  public String getErrorText() {
    String text = myErrorLabel.getText();
    return text.isBlank() ? null : text;
  }

  public Window getWindow() {
    return myDialog;
  }

  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    myExitCode = exitCode;
    myDialog.dispose();
  }

  public int getExitCode() {
    return myExitCode;
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  /** Shows the dialog; being modal, this returns when it closes. */
  public void show() {
    myDialog.setLocationRelativeTo(null);
    myDialog.setVisible(true);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }
}
