/*
 * Callbacks that EndProtocolElementViewHolder's delete, done and sales-recommend buttons call.
 */
package se.dormerex.assa.components.viewholder

interface EndProtocolDelegate {
    public fun deleteProtocol()
    public fun doneProtocol()
    public fun salesRecommendProtocol()

}
