package io.github.quatetix.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds each fixed piece of UI content as one shared value, so callers reuse the same lambda
 * instance instead of building a new one on every recomposition.
 */
object `ComposableSingletons$MapLayersUiKt` {
  /**
   * Most entries take a RowScope receiver, which lets them be passed straight as the content slot
   * of a row-based component such as a button.
   */
  internal val `lambda$1774518636`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Done") }
  
  internal val `lambda$-327440855`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Imagery licence and credits") }
  
  internal val `lambda$1618204817`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Check this area") }
  
  internal val `lambda$1312896889`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Clear saved map details") }
  
  internal val `lambda$-960483548`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u00a9 OpenStreetMap contributors \u00b7 ODbL")
    }
  
  internal val `lambda$728081872`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Private.coffee \u00b7 Provider privacy") }
  
  /**
   * This entry has no RowScope receiver, so it fits slots that take plain composable content, such
   * as a text field label.
   */
  internal val `lambda$1297952551`: @Composable() (() -> Unit) = @Composable { Text(text = "Area-lookup HTTPS URL") }
  
  internal val `lambda$-2000127474`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Save provider") }
  
  internal val `lambda$2058924237`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Directions here") }
  
  internal val `lambda$-472033824`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "Use as starting point")
    }
  
  internal val `lambda$319243634`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "Close")
    }
}
