/*
 * Marker interface with no methods; it only tags implementing types.
 */
package app.appstate;

public interface ISelectable
{

}
