/*
 * Forwards every Arithmetic operation to a delegate, handing it context.child() instead of the
 * caller's context and passing the delegate's result through context.applyResult together with
 * that child. Unlike CheckedArithmetic, it reads no operand flags and does no limit handling of
 * its own. compare and numberSystem take no context and are forwarded directly.
 */
package math.ops;

/**
 * An arithmetic implementation which handles ArithmeticContext instances.
 * <p>
 * Each operation that is invoked is forwarded to the wrapped arithmetic's
 * implementation with a child of the given context. The result is then
 * applied back to the given context.
 */
class ContextualArithmetic<T>
        implements Arithmetic<T>
{
    private final Arithmetic<T> delegate;

    /**
     * Create a ContextualArithmetic instance delegating all calls to the
     * specified Arithmetic implementation.
     *
     * @param delegate the wrapped Arithmetic implementation which performs all actual
     *          computation
     */
    public ContextualArithmetic(final Arithmetic<T> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public T round(final T value, final ArithmeticContext context)
    {
        // A null context stays null: the delegate receives null and its result is returned
        // unchanged, because applyResult needs a context.
        final ArithmeticContext child = context == null ? context : context.child();
        final T partial = this.delegate.round(value, child);
        // The child the delegate worked in is passed back to applyResult, so whatever the delegate
        // recorded there reaches the caller's context.
        return (context != null) ? context.applyResult(partial, child) : partial;
    }

    @Override
    public T negate(final T value, final ArithmeticContext context)
    {
        final ArithmeticContext child = context == null ? context : context.child();
        final T partial = this.delegate.negate(value, child);
        return (context != null) ? context.applyResult(partial, child) : partial;
    }

    @Override
    public T overflow(final ArithmeticContext context, final boolean negative)
    {
        final ArithmeticContext child = context == null ? context : context.child();
        // overflow follows the same child and applyResult pattern even though it has no operands.
        final T partial = this.delegate.overflow(child, negative);
        return (context != null) ? context.applyResult(partial, child) : partial;
    }

    @Override
    public T quantize(final T first, final T second, final ArithmeticContext context)
    {
        final ArithmeticContext child = context == null ? context : context.child();
        final T partial = this.delegate.quantize(first, second, child);
        return (context != null) ? context.applyResult(partial, child) : partial;
    }

    @Override
    public T add(final T first, final T second, final ArithmeticContext context)
    {
        final ArithmeticContext child = context == null ? context : context.child();
        final T partial = this.delegate.add(first, second, child);
        return (context != null) ? context.applyResult(partial, child) : partial;
    }

    @Override
    public T abs(final T value, final ArithmeticContext context)
    {
        final ArithmeticContext child = context == null ? context : context.child();
        final T partial = this.delegate.abs(value, child);
        return (context != null) ? context.applyResult(partial, child) : partial;
    }

    @Override
    public T addExtended(final T first, final T second, final ArithmeticContext context, final boolean flag)
    {
        final ArithmeticContext child = context == null ? context : context.child();
        // flag is passed through unchanged, whereas CheckedArithmetic drops it.
        final T partial = this.delegate.addExtended(first, second, child, flag);
        return (context != null) ? context.applyResult(partial, child) : partial;
    }

    @Override
    public int compare(final T first, final T second)
    {
        // Comparison takes no context, so no child is created and applyResult is not involved.
        return this.delegate.compare(first, second);
    }

    @Override
    public NumberSystem<T> numberSystem()
    {
        return this.delegate.numberSystem();
    }
}
