package util.components.popup;

import app.appstate.RvAppState;

import java.util.List;

import javax.swing.ImageIcon;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.Separator;

/**
 * Manager des menus contextuels. Basiquement un fabricant d'&eacute;l&eacute;ments.
 */
public class RvContextualMenuManager {

	/**
	 * Only the instance accessor uses this; the static factories never read it.
	 */
	private RvAppState m_appState = null;
	/**
	 * @return AppState courant
	 */
	public RvAppState getAppState() { return m_appState;}

	public RvContextualMenuManager(RvAppState appState) {
		m_appState = appState;
	}

	/**
	 * @deprecated : utiliser {@link #createPopuMenuItem(RvTranslation, String, boolean, boolean, Runnable)}<br>
	 * Retourne un item de menu contenant les informations spécifiées en paramètre
	 * @param text	: texte de l'item de menu
	 * @param iconPath : chemin de l'icône de l'item de menu
	 * @param isEnabled : état de l'item de menu (activé ou non)
	 * @param whatTodoWhenClicked : code à exécuter lors d'un clic sur l'item de menu
	 * @return : l'item de menu créé
	 */
	@Deprecated
	public static RvMenuItem createPopuMenuItem(String text, String iconPath, boolean isEnabled, boolean isDefault, Runnable whatTodoWhenClicked) {
		ImageIcon icon = null;
		// A null or empty path yields an item with no icon rather than an attempt to load one.
		// Loaded icons are always 16 px.
		if (iconPath != null && !iconPath.equals("")) {
			icon = RvIconHelper.setImageIcon("", iconPath, 16);
		}
		return createPopuMenuItem(text, icon, isEnabled, isDefault, whatTodoWhenClicked);
	}

	/**
	 * Preferred overload for translated text. It uses the same icon rule: no icon for a null or
	 * empty path, otherwise 16 px.
	 */
	public static RvMenuItem createPopuMenuItem(RvTranslation tr, String iconPath, boolean isEnabled, boolean isDefault, Runnable whatTodoWhenClicked) {
		ImageIcon icon = null;
		if (iconPath != null && !iconPath.equals("")) {
			icon = RvIconHelper.setImageIcon("", iconPath, 16);
		}
		return createPopuMenuItem(tr, icon, isEnabled, isDefault, whatTodoWhenClicked);
	}

	/**
	 * @deprecated : utiliser {@link #createPopuMenuItem(RvTranslation, ImageIcon, boolean, boolean, Runnable)}<br>
	 * Raccourci pour l'ajout d'un item
	 * @param text : texte de l'item de menu
	 * @param imageIcon : icône de l'item de menu
	 * @param isEnabled : état de l'item de menu (activé ou non)
	 * @param isDefault : item par défaut ou non
	 * @param whatTodoWhenClicked : code à exécuter lors d'un clic sur l'item de menu
	 * @return : l'item de menu créé
	 */
	@Deprecated
	public static RvMenuItem createPopuMenuItem(String text, ImageIcon imageIcon, boolean isEnabled, boolean isDefault, Runnable whatTodoWhenClicked)
	{
		RvMenuItem item = new RvMenuItem(text, isDefault, imageIcon, whatTodoWhenClicked);
		// The constructor takes no enabled flag, so the state is applied afterwards.
		item.setEnabled(isEnabled);
		return item;
	}

	public static RvMenuItem createPopuMenuItem(RvTranslation tr, ImageIcon imageIcon, boolean isEnabled, boolean isDefault, Runnable whatTodoWhenClicked)
	{
		RvMenuItem item = new RvMenuItem(tr, isDefault, imageIcon, whatTodoWhenClicked);
		item.setEnabled(isEnabled);
		return item;
	}

	/**
	 * Returns the same list it was given, so calls can be chained.
	 */
	public static List<IRvMenuItem> addSeparatortoContextualMenu(List<IRvMenuItem> contextualMenuItems)
	{
		contextualMenuItems.add(new Separator());
		return contextualMenuItems;
	}



}
