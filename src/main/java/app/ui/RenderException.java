/*
 * Extends Throwable directly, so catch (Exception e) blocks do not catch it.
 */
package app.ui;

class RenderException extends Throwable {
}
