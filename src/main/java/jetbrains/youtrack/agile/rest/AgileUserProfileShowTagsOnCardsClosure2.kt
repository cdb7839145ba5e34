/*
 * Returns a new ShowTagsOnCardsDelegate on each invoke, as a no-argument factory.
 */
package jetbrains.youtrack.agile.rest

internal object AgileUserProfileShowTagsOnCardsClosure2 : Function0<ShowTagsOnCardsDelegate> {
    public override fun invoke(): ShowTagsOnCardsDelegate {
        return ShowTagsOnCardsDelegate()
    }
}
