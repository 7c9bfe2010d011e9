/*
 * Holds fixed label content for Compose slots, each lambda drawing one Text with a hard-coded
 * string. As vals of an object, each lambda is built once and the same instance is reused on every
 * recomposition.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MapLayersComposableSingletons {
  /**
   * The body never uses its RowScope receiver; the receiver only makes the type fit button-style
   * content slots.
   */
  internal val doneButton: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Done") }
  
  internal val imageryCreditsButton: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Imagery licence and credits") }
  
  internal val checkAreaButton: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Check this area") }
  
  internal val clearMapDetailsButton: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Clear saved map details") }
  
  internal val osmAttributionButton: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u00a9 OpenStreetMap contributors \u00b7 ODbL")
    }
  
  internal val providerPrivacyButton: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Private.coffee \u00b7 Provider privacy") }
  
  /**
   * Has no receiver, so it fits slots typed as plain composable lambdas, such as a field label.
   */
  internal val areaLookupUrlLabel: @Composable() (() -> Unit) = @Composable { Text(text = "Area-lookup HTTPS URL") }
  
  internal val saveProviderButton: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Save provider") }
  
  internal val directionsHereButton: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Directions here") }
  
  internal val useAsStartButton: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "Use as starting point")
    }
  
  internal val closeButton: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "Close")
    }
}
