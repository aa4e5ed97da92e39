// Stand-in for expo-modules-core (see README): CSS style props are laid out by the host here, so
// a view that asks for them declares nothing more.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
