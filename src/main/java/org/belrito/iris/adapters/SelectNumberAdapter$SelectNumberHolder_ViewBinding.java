/*
 * Looks up the type and number TextViews of a number row by id, stores them on the holder, and
 * clears both in unbind. A missing or wrongly typed view makes the lookup throw with the field
 * name.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belrito.ucaas.beta.R;

public class SelectNumberAdapter$SelectNumberHolder_ViewBinding
		implements Unbinder
{
	private SelectNumberAdapter.SelectNumberHolder target;

	@UiThread
	public SelectNumberAdapter$SelectNumberHolder_ViewBinding(SelectNumberAdapter.SelectNumberHolder target, View source)
	{
		this.target = target;
		target.type = Utils.findRequiredViewAsType(source, R.id.type, "field 'type'", TextView.class);
		target.number = Utils.findRequiredViewAsType(source, R.id.number, "field 'number'", TextView.class);
	}

	@Override
	public void unbind()
	{
		SelectNumberAdapter.SelectNumberHolder target = this.target;
		// Unbinding a second time throws because target was cleared by the first call.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.type = null;
		target.number = null;
	}
}
