/*
 * Describes a shopping cart as a type plus a protocol and URL; the type starts as the unknown
 * value until it is set.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import android.app.AlertDialog;
import android.content.Context;

import com.ellerix.makeupgeniusandroid.R;

public class ShoppingCartModel
{
	public enum ShoppingCartType
	{
		ShoppingCartTypeUnkown,
		ShoppingCartTypeNone,
		ShoppingCartTypeERetail, 
		ShoppingCartTypeECommerce,
		ShoppingCartTypeDirectLink;

		/**
		 * Returns true and shows a non-cancelable alert with one OK button when the type is None
		 * or Unkown; every other type returns false with no UI. The context must be able to show a
		 * dialog.
		 */
		public boolean showAlertIfShoppingCartUnsupported(Context context)
		{
			boolean unsupported = false;

			if (this == ShoppingCartTypeNone || this == ShoppingCartTypeUnkown)
			{
				unsupported = true;
				new AlertDialog.Builder(context)
								.setTitle(R.string.app_name)
								.setMessage(R.string.online_shopping_unavailable)
								.setIcon(R.drawable.ic_launcher)
								.setCancelable(false)
								.setPositiveButton(context.getString(R.string.alert_ok), null)
								.create()
								.show();
			}

			return unsupported;
		}
	}

	public ShoppingCartType cartType = ShoppingCartType.ShoppingCartTypeUnkown;
	public String protocol;
	public String url;
}
