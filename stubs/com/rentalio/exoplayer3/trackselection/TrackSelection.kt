// Stand-in for the player engine's track selection: the settings are kept, as there are no tracks to choose from.
package com.rentalio.exoplayer3.trackselection

class AdaptiveTrackSelection {

    class Factory
}

class DefaultTrackSelector(val trackSelectionFactory: AdaptiveTrackSelection.Factory? = null) {

    var parameters = Parameters()
        private set

    fun setParameters(parameters: Parameters) {
        this.parameters = parameters
    }

    class Parameters

    class ParametersBuilder {

        /**
         * Always gives an empty Parameters, unlike the engine's builder, which carries its
         * settings.
         */
        fun build() = Parameters()
    }
}
