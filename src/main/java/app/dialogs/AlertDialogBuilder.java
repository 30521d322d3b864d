/*
 * Provides a chainable dialog builder that applies the app's dialog theme and forwards each call
 * to BaseAlertDialogBuilder. Methods marked @Override keep the superclass names but narrow the
 * return type to AlertDialogBuilder and return this. That lets a chain such as
 * setTitle(...).setMessage(...).withPositiveButton(...) keep this class's type. The with-prefixed
 * methods do the same for the setters they call: resource-id forms of title, message and buttons,
 * plus cancelable, neutral text and dismiss listener. create is the only method that hands back a
 * dialog rather than the builder.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.mocipay.v2.R;

import app.base.BaseAlertDialogBuilder;

public class AlertDialogBuilder extends BaseAlertDialogBuilder {

	public AlertDialogBuilder(Context context) {
		// Every dialog from this builder gets R.style.AlertDialogTheme; no constructor takes a
		// different theme.
		super(context, R.style.AlertDialogTheme);
	}

	@Override
	public AlertDialogBuilder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
		super.setAdapter(adapter, listener);
		return this;
	}

	/**
	 * Forwards to setCancelable but returns this builder, so the flag can sit anywhere in a chain.
	 */
	public AlertDialogBuilder withCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		return this;
	}

	@Override
	public AlertDialogBuilder setCustomTitle(View customTitleView) {
		super.setCustomTitle(customTitleView);
		return this;
	}

	@Override
	public AlertDialogBuilder setIcon(Drawable icon) {
		super.setIcon(icon);
		return this;
	}

	/**
	 * Passes a string resource id to the int overload of setMessage; setMessage(CharSequence)
	 * below takes the text itself.
	 */
	public AlertDialogBuilder withMessageRes(int messageId) {
		super.setMessage(messageId);
		return this;
	}

	@Override
	public AlertDialogBuilder setMessage(CharSequence message) {
		super.setMessage(message);
		return this;
	}

	@Override
	public AlertDialog create() {
		// Returns the superclass's dialog unchanged and ends the chain.
		return super.create();
	}

	@Override
	public AlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
		super.setMultiChoiceItems(items, checkedItems, listener);
		return this;
	}

	/**
	 * Resource-id form of the negative button; setNegativeButton below takes the label as text.
	 */
	public AlertDialogBuilder withNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		super.setNegativeButton(textId, listener);
		return this;
	}

	@Override
	public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setNegativeButton(text, listener);
		return this;
	}

	public AlertDialogBuilder withNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
		super.setNeutralButton(textId, listener);
		return this;
	}

	/**
	 * Same as withNeutralButton but with the label given as text instead of a resource id.
	 */
	public AlertDialogBuilder withNeutralButtonText(CharSequence text, final DialogInterface.OnClickListener listener) {
		super.setNeutralButton(text, listener);
		return this;
	}

	/**
	 * Forwards to setOnDismissListener so a dismiss callback chains like the other settings.
	 */
	public AlertDialogBuilder withDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		super.setOnDismissListener(onDismissListener);
		return this;
	}

	@Override
	public AlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		super.setOnKeyListener(onKeyListener);
		return this;
	}

	public AlertDialogBuilder withPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		super.setPositiveButton(textId, listener);
		return this;
	}

	@Override
	public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setPositiveButton(text, listener);
		return this;
	}

	@Override
	public AlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
		super.setSingleChoiceItems(adapter, checkedItem, listener);
		return this;
	}

	@Override
	public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
		super.setSingleChoiceItems(items, checkedItem, listener);
		return this;
	}

	public AlertDialogBuilder withTitleRes(int textId) {
		super.setTitle(textId);
		return this;
	}

	@Override
	public AlertDialogBuilder setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}

	@Override
	public AlertDialogBuilder setView(View view) {
		super.setView(view);
		return this;
	}
}
