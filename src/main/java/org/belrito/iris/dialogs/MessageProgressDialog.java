/*
 * Progress dialog with a custom layout. setMessage stores the text, and initViews applies it when
 * the dialog is first created; when no message was set, the text view is hidden.
 */
package org.belrito.iris.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrito.ucaas.beta.R;

public class MessageProgressDialog extends ProgressDialog {

  private Context context;
  private TextView messageView;
  private String message;

  public MessageProgressDialog(Context context) {
    super(context);
    this.context = context;

  }

  private void initViews() {
    setContentView(R.layout.dialogprogress);
    messageView = (TextView) findViewById(R.id.progressMessage);
    if(!TextUtils.isEmpty(message)){
      messageView.setText(message);
    }
    else{
      messageView.setVisibility(View.GONE);
    }
  }

  @Override
  public void dismiss(){
    super.dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
  }

  /**
   * Only stores the text for initViews. message must be non-null because toString is called on it,
   * and a call after onCreate doesn't change the view already shown.
   */
  @Override
  public void setMessage(CharSequence message) {
     this.message = message.toString();
  }
}
