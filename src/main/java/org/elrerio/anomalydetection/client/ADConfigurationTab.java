/*
 * A composite widget whose layout comes from its UiBinder template, and which also meets the
 * framework's activation and item-key contracts so it can sit in activatable panels and tree
 * views.
 */
package org.elrerio.anomalydetection.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ProvidesKey;

import rs.zendenix.icmynet.view.commons.panel.RequiresActivate;
import rs.zendenix.icmynet.view.commons.tree.common.TreeNodeInfo;

public class ADConfigurationTab extends Composite implements RequiresActivate, ProvidesKey<TreeNodeInfo> {

	@Override
	public Object getKey(TreeNodeInfo item) {
		return null;
	}

	@Override
	public void activate() {

	}

	interface Binder extends UiBinder<Widget, ADConfigurationTab> { }

	private static Binder uiBinder = GWT.create(Binder.class);

	public ADConfigurationTab() {
		// Binds the template to this instance and makes the result this composite's root widget,
		// which has to happen before the widget is shown.
		initWidget(uiBinder.createAndBindUi(this));
	}
}
