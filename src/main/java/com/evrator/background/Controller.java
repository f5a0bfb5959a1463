/*
 * Class with no fields or methods.
 */
package com.evrator.background;

public class Controller {
}
