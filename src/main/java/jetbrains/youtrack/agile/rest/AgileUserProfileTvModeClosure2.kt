/*
 * Returns a new TvModeDelegate on each invoke, as a no-argument factory.
 */
package jetbrains.youtrack.agile.rest

internal object AgileUserProfileTvModeClosure2 : Function0<TvModeDelegate> {
    public override fun invoke(): TvModeDelegate {
        return TvModeDelegate()
    }
}
