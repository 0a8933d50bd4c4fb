/*
 * Wraps another Arithmetic and puts checks around its value operations. For round, negate,
 * quantize, add and abs, an operand carrying flag 8 or 4 short-circuits to a marked result;
 * otherwise the operands are normalized by RoundingOps.roundOperand under a context derived from
 * the caller's, and the delegate's result goes through postProcess. postProcess merges the derived
 * context's flags back into the caller's context and checks the result against the context's
 * limit. compare and numberSystem go straight to the delegate, while addExtended is routed through
 * add, so the delegate's addExtended is reached only from add's general case.
 */
package math.ops;

final class CheckedArithmetic<T>
        implements Arithmetic<T>
{
    /**
     * Performs the actual arithmetic; its numberSystem reads flags, decomposes values and builds
     * results for this class.
     */
    private final Arithmetic<T> delegate;

    public CheckedArithmetic(final Arithmetic<T> delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Returns the result for an operand flagged with 8 or 4, or null when
     * neither operand carries one of these flags.
     */
    private T checkSpecialOperands(final T first, final T second, final ArithmeticContext context)
    {
        // Flag 8 on either operand outranks flag 4, and for equal flags the first operand wins; a
        // first operand flagged 4 and a second flagged 8 return the second, signalled.
        final int firstFlags = numberSystem().flagsOf(first);
        final int secondFlags = numberSystem().flagsOf(second);
        if ((firstFlags & 8) != 0)
        {
            return signalAndMarkSpecial(first, context);
        }
        if ((secondFlags & 8) != 0)
        {
            return signalAndMarkSpecial(second, context);
        }
        if ((firstFlags & 4) != 0)
        {
            return markSpecial(first, context);
        }
        if ((secondFlags & 4) != 0)
        {
            return markSpecial(second, context);
        }
        return null;
    }

    /**
     * Merges the child context's flags into the caller's context and adjusts
     * the result to the context's limit.
     */
    private T postProcess(T value, final ArithmeticContext context, final ArithmeticContext childContext,
            final boolean roundToLimit, final boolean direct)
    {
        // These are the result's own flags, read before any context merging.
        final int flags = numberSystem().flagsOf(value);
        // With a flag-tracking caller context, the child's flags, with bit 0x20 cleared unless the
        // child is sealed, are ORed into the caller's; a child carrying 4 also sets bits 0x1
        // through 0x8 on the caller.
        if (context != null && childContext != null && context.tracksFlags())
        {
            if (!childContext.isSealed())
            {
                childContext.setFlags(childContext.getFlags() & ~0x20);
            }
            context.setFlags(context.getFlags() | childContext.getFlags());
            if ((childContext.getFlags() & 4) != 0)
            {
                context.setFlags(context.getFlags() | 0xf);
            }
        }
        // A result flagged 2, 4 or 8 is returned as it is, unless the caller context's flags are
        // still zero after the merge, in which case invalidOperation runs.
        if ((flags & 0xe) != 0)
        {
            return context != null && context.getFlags() == 0 ? invalidOperation(context) : value;
        }
        final ExtNumber decomposed = numberSystem().decompose(value).ext();
        // A special result is rebuilt with flags 0 on the direct path, which only overflow takes;
        // otherwise the delegate rounds zero.
        if (decomposed.isSpecial())
        {
            if (direct)
            {
                return numberSystem().build(decomposed, numberSystem().toExt(value), 0);
            }
            return this.delegate.round(numberSystem().fromInt(0), context);
        }
        // The direct path skips all limit handling below.
        if (direct)
        {
            return value;
        }
        final ExtNumber extValue = numberSystem().toExt(value);
        if (extValue.signum() > 0)
        {
            final Magnitude magnitude = Magnitude.of(extValue);
            // Without a context or a limit, a positive value is rebuilt from its decomposed parts
            // and its magnitude.
            if (context == null || !context.hasLimit())
            {
                final ExtNumber combined = numberSystem().combine(decomposed, magnitude);
                return numberSystem().build(combined, ExtNumber.valueOf(0), flags);
            }
            // A value the context does not allow is returned unchanged.
            if (!context.allows(extValue))
            {
                return value;
            }
            final Magnitude limit = Magnitude.of(context.getLimit());
            // The limit is rebased to the value's scale, so both magnitudes are compared in the
            // same base.
            limit.setBase(numberSystem().scaleOf(decomposed));
            // A positive limit at or above the magnitude rebuilds the value; a smaller limit
            // rounds it only when roundToLimit is set, and only quantize sets it, otherwise the
            // value falls through unchanged.
            if (limit.sign() > 0 && limit.compareTo(magnitude) >= 0)
            {
                final ExtNumber combined = numberSystem().combine(decomposed, magnitude);
                return numberSystem().build(combined, ExtNumber.valueOf(0), flags);
            }
            if (roundToLimit)
            {
                final ExtNumber rounded =
                        RoundingOps.roundValue(decomposed, magnitude, numberSystem().precision(),
                                null, null, null);
                value = numberSystem().build(rounded, magnitude.precisionBits(), flags);
            }
        }
        else if (roundToLimit && extValue.signum() < 0)
        {
            final Magnitude magnitude = Magnitude.of(extValue);
            final ExtNumber rounded =
                    RoundingOps.roundValue(decomposed, magnitude, numberSystem().precision(),
                            null, null, new Magnitude(0));
            value = numberSystem().build(rounded, magnitude.precisionBits(), flags);
        }
        return value;
    }

    /**
     * Builds the flag-4 form of value, keeping only bit 1 of its other flags; under a limit, a
     * non-special value at or above combine(1, limit) first has that bound subtracted.
     */
    private T markSpecial(final T value, final ArithmeticContext context)
    {
        ExtNumber ext = numberSystem().decompose(value).ext();
        final boolean truncated;
        if (!ext.isSpecial() && context != null && context.hasLimit())
        {
            final ExtNumber bound = numberSystem().combine(ExtNumber.valueOf(1), Magnitude.of(context.getLimit()));
            if (ext.compareTo(bound) >= 0)
            {
                ext = ext.subtract(bound);
                truncated = true;
            }
            else
            {
                truncated = false;
            }
        }
        else
        {
            truncated = false;
        }
        final int flags = numberSystem().flagsOf(value);
        // A value that is already flagged 4 and was not reduced comes back as the same object.
        if (!truncated && (flags & 4) != 0)
        {
            return value;
        }
        return numberSystem().build(ext, ExtNumber.valueOf(0), flags & 1 | 4);
    }

    /**
     * A number system of kind 0 throws; any other kind sets 0x40 on a tracking context and returns
     * a zero built with flag 4.
     */
    private T invalidOperation(final ArithmeticContext context)
    {
        if (numberSystem().kind() == 0)
        {
            throw new ArithmeticException("Invalid operation");
        }
        if (context != null && context.tracksFlags())
        {
            context.setFlags(context.getFlags() | 0x40);
        }
        return numberSystem().build(ExtNumber.valueOf(0), ExtNumber.valueOf(0), 4);
    }

    /**
     * Signalled form of markSpecial, used for flag 8: it sets 0x40 before marking.
     */
    private T signalAndMarkSpecial(final T value, final ArithmeticContext context)
    {
        if (context != null && context.tracksFlags())
        {
            context.setFlags(context.getFlags() | 0x40);
        }
        return markSpecial(value, context);
    }

    @Override
    public T round(final T value, final ArithmeticContext context)
    {
        // Passing the value as both operands lets single-operand operations reuse the two-operand
        // check.
        final T special = checkSpecialOperands(value, value, context);
        if (special != null)
        {
            return special;
        }
        // A null context stays null for the delegate; otherwise the derived child collects the
        // delegate's flags until postProcess merges them.
        final ArithmeticContext child = context != null ? context.derive() : context;
        final T norm = normalizeOperand(value, child);
        return postProcess(this.delegate.round(norm, child), context, child, false, false);
    }

    @Override
    public T negate(final T value, final ArithmeticContext context)
    {
        final T special = checkSpecialOperands(value, value, context);
        if (special != null)
        {
            return special;
        }
        final ArithmeticContext child = context != null ? context.derive() : context;
        final T norm = normalizeOperand(value, child);
        return postProcess(this.delegate.negate(norm, child), context, child, false, false);
    }

    @Override
    public T overflow(final ArithmeticContext context, final boolean negative)
    {
        // overflow has no operands to check and is the only call that uses the direct path.
        final ArithmeticContext child = context != null ? context.derive() : context;
        return postProcess(this.delegate.overflow(child, negative), context, child, false, true);
    }

    @Override
    public T quantize(final T first, final T second, final ArithmeticContext context)
    {
        final T special = checkSpecialOperands(first, second, context);
        if (special != null)
        {
            return special;
        }
        final ArithmeticContext child = context != null ? context.derive() : context;
        final T norm1 = normalizeOperand(first, child);
        final T norm2 = normalizeOperand(second, child);
        // quantize is the only operation that lets postProcess round to the limit.
        return postProcess(this.delegate.quantize(norm1, norm2, child), context, child, true, false);
    }

    @Override
    public T add(final T first, final T second, final ArithmeticContext context)
    {
        final T special = checkSpecialOperands(first, second, context);
        if (special != null)
        {
            return special;
        }
        final ArithmeticContext child = context != null ? context.derive() : context;
        final T norm1 = normalizeOperand(first, child);
        final T norm2 = normalizeOperand(second, child);
        // The zero tests run on the normalized operands.
        final boolean firstZero = numberSystem().signOf(norm1) == 0;
        final boolean secondZero = numberSystem().signOf(norm2) == 0;
        T result;
        if (firstZero)
        {
            // When one side is zero, the other side goes through this class's own round, which
            // checks it again and derives a further context from child; both zero gives a zero
            // rounded by the delegate.
            result = secondZero ? this.delegate.round(numberSystem().fromInt(0), child) : norm2;
            return postProcess(round(result, child), context, child, false, false);
        }
        if (secondZero)
        {
            return postProcess(round(norm1, child), context, child, false, false);
        }
        // Only when neither operand is zero does the delegate's addExtended run, always with flag
        // true.
        result = this.delegate.addExtended(norm1, norm2, child, true);
        return postProcess(result, context, child, false, false);
    }

    @Override
    public int compare(final T first, final T second)
    {
        return this.delegate.compare(first, second);
    }

    @Override
    public T addExtended(final T first, final T second, final ArithmeticContext context, final boolean flag)
    {
        // flag is ignored, so this call behaves exactly like add.
        return add(first, second, context);
    }

    @Override
    public NumberSystem<T> numberSystem()
    {
        return this.delegate.numberSystem();
    }

    @Override
    public T abs(final T value, final ArithmeticContext context)
    {
        final T special = checkSpecialOperands(value, value, context);
        if (special != null)
        {
            return special;
        }
        final ArithmeticContext child = context != null ? context.derive() : context;
        final T norm = normalizeOperand(value, child);
        return postProcess(this.delegate.abs(norm, child), context, child, false, false);
    }

    private T normalizeOperand(final T value, final ArithmeticContext context)
    {
        return RoundingOps.roundOperand(value, context, this.delegate);
    }
}
