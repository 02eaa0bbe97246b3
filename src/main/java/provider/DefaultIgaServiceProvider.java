// In-game ad service provider AdManager holds until the app sets its own.
package provider;

import com.tellalin.igaservice.IGAServiceProvider;

/**
 * Declares no members, so it offers only what IGAServiceProvider itself provides.
 */
public class DefaultIgaServiceProvider implements IGAServiceProvider {
}
