/*
 * Holds a dense M×N grid of doubles with element-wise sum and difference, transpose, exact
 * equality, product, a linear solver, and 3×3 determinant and inverse. Methods that return a
 * Matrix build a new one through the zero-filling (m, n) constructor, so the operands are left
 * unchanged. Shape mismatches are not thrown: they are logged through MistLogger and returned as
 * null.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.domain.usecase.logging.MistLogger
import kotlin.math.abs

class Matrix {
    /**
     * Row count; M and N are set only by the (m, n) constructor.
     */
    private var M: Int = 0
    private var N: Int = 0
    var data: Array<DoubleArray>

    /**
     * Takes its size from the first row and copies each value, so later writes to the passed
     * arrays don't reach this matrix.
     */
    constructor(data: Array<DoubleArray>) : this(data.size, data[0].size) {
        for (i in 0 until this.M) {
            for (j in 0 until this.N) {
                this.data[i][j] = data[i][j]
            }
        }
    }

    /**
     * Deep copy through the array constructor, used by solve so that elimination and row swaps
     * never touch the caller's matrices.
     */
    private constructor(matrix: Matrix) : this(matrix.data)

    constructor(m: Int, n: Int) {
        this.M = m
        this.N = n
        // DoubleArray starts at 0.0, which the += accumulation in mul and the off-diagonal entries
        // in identity rely on.
        this.data = Array(m) { DoubleArray(n) }
    }

    fun plus(B: Matrix): Matrix? {
        if (B.M == this.M && B.N == this.N) {
            val matrix = Matrix(this.M, this.N)
            for (i in 0 until this.M) {
                for (j in 0 until this.N) {
                    matrix.data[i][j] = this.data[i][j] + B.data[i][j]
                }
            }
            return matrix
        } else {
            MistLogger.warn("plus: Invalid matrix dimensions")
            return null
        }
    }

    fun minus(B: Matrix): Matrix? {
        if (B.M == this.M && B.N == this.N) {
            val matrix = Matrix(this.M, this.N)
            for (i in 0 until this.M) {
                for (j in 0 until this.N) {
                    matrix.data[i][j] = this.data[i][j] - B.data[i][j]
                }
            }
            return matrix
        } else {
            MistLogger.warn("minus: Invalid matrix dimensions")
            return null
        }
    }

    fun transpose(): Matrix {
        val matrix = Matrix(this.N, this.M)
        for (i in 0 until this.M) {
            for (j in 0 until this.N) {
                matrix.data[j][i] = this.data[i][j]
            }
        }
        return matrix
    }

    /**
     * Returns null, not false, when the shapes differ; equal shapes are compared value by value
     * with no tolerance.
     */
    fun eq(B: Matrix): Boolean? {
        if (B.M == this.M && B.N == this.N) {
            for (i in 0 until this.M) {
                for (j in 0 until this.N) {
                    if (this.data[i][j] != B.data[i][j]) {
                        return false
                    }
                }
            }
            return true
        } else {
            MistLogger.warn("eq: Invalid matrix dimensions")
            return null
        }
    }

    fun mul(B: Matrix): Matrix? {
        if (this.N != B.M) {
            MistLogger.warn("mul: Invalid matrix dimensions")
            return null
        }
        // The result is M×B.N; entry (i, j) sums row i of this times column j of B over N, so 2×3
        // times 3×4 gives 2×4.
        val matrix = Matrix(this.M, B.N)
        for (i in 0 until matrix.M) {
            for (j in 0 until matrix.N) {
                for (k in 0 until this.N) {
                    matrix.data[i][j] += this.data[i][k] * B.data[k][j]
                }
            }
        }
        return matrix
    }

    /**
     * Gaussian elimination with partial pivoting for a square matrix and a one-column right-hand
     * side, then back substitution. Example: A=[[2,1],[4,3]], b=[3,7]; row 1 becomes the pivot,
     * b[1]=3−7·2/4=−0.5, a[1][1]=1−3·0.5=−0.5, so x1=1 and x0=(7−3)/4=1.
     */
    fun solve(rhs: Matrix): Matrix? {
        if (this.M == this.N && rhs.M == this.N && rhs.N == 1) {
            val a = Matrix(this)
            val b = Matrix(rhs)
            for (i in 0 until this.N) {
                // Picks the row at or below i with the largest absolute value in column i.
                var pivot = i
                for (row in i + 1 until this.N) {
                    if (abs(a.data[row][i]) > abs(a.data[pivot][i])) {
                        pivot = row
                    }
                }
                // a and b swap the same rows so that each equation stays paired with its value;
                // when pivot equals i, nothing moves.
                a.swap(i, pivot)
                b.swap(i, pivot)
                // Because the pivot is the column's largest value, an exact zero means the whole
                // remaining column is zero.
                if (a.data[i][i] == 0.0) {
                    MistLogger.warn("solve: Matrix is singular.")
                    return null
                }
                // Must run before the loop below, which zeroes a.data[row][i] that this step
                // reads.
                for (row in i + 1 until this.N) {
                    b.data[row][0] = b.data[row][0] - ((b.data[i][0] * a.data[row][i]) / a.data[i][i])
                }
                for (row in i + 1 until this.N) {
                    val factor = a.data[row][i] / a.data[i][i]
                    for (column in i + 1 until this.N) {
                        a.data[row][column] = a.data[row][column] - (a.data[i][column] * factor)
                    }
                    // Stored directly because elimination makes this entry zero by construction.
                    a.data[row][i] = 0.0
                }
            }
            val x = Matrix(this.N, 1)
            // Runs upward because a is now upper triangular, so each row needs only the x values
            // of the rows below it.
            for (row in this.N - 1 downTo 0) {
                var sum = 0.0
                for (column in row + 1 until this.N) {
                    sum += a.data[row][column] * x.data[column][0]
                }
                x.data[row][0] = (b.data[row][0] - sum) / a.data[row][row]
            }
            return x
        } else {
            MistLogger.warn("solve: Invalid matrix dimensions")
            return null
        }
    }

    private fun swap(i: Int, j: Int) {
        val temp = data[i]
        data[i] = data[j]
        data[j] = temp
    }

    /**
     * Adjugate over determinant: each entry is a signed 2×2 cofactor placed in transposed
     * position, then scaled by 1/det.
     */
    fun inv3(): Matrix? {
        if (this.M != 3 || this.N != 3) {
            MistLogger.warn("Invalid matrix dimensions for inversion, only 3x3 matrices are supported")
            return null
        }

        val determinant = this.det()
        if (determinant == 0.0) {
            MistLogger.warn("Matrix is not invertible")
            return null
        }

        val inverseDet = 1.0 / determinant

        val inverse = Matrix(3, 3)

        inverse.data[0][0] = (this.data[1][1] * this.data[2][2] - this.data[1][2] * this.data[2][1])
        inverse.data[0][1] = -(this.data[0][1] * this.data[2][2] - this.data[0][2] * this.data[2][1])
        inverse.data[0][2] = (this.data[0][1] * this.data[1][2] - this.data[0][2] * this.data[1][1])

        inverse.data[1][0] = -(this.data[1][0] * this.data[2][2] - this.data[1][2] * this.data[2][0])
        inverse.data[1][1] = (this.data[0][0] * this.data[2][2] - this.data[0][2] * this.data[2][0])
        inverse.data[1][2] = -(this.data[0][0] * this.data[1][2] - this.data[0][2] * this.data[1][0])

        inverse.data[2][0] = (this.data[1][0] * this.data[2][1] - this.data[1][1] * this.data[2][0])
        inverse.data[2][1] = -(this.data[0][0] * this.data[2][1] - this.data[0][1] * this.data[2][0])
        inverse.data[2][2] = (this.data[0][0] * this.data[1][1] - this.data[0][1] * this.data[1][0])

        for (i in 0..2) {
            for (j in 0..2) {
                inverse.data[i][j] *= inverseDet
            }
        }

        return inverse
    }

    /**
     * Cofactor expansion along the first row, reading only rows and columns 0 to 2; the identity
     * gives 1.
     */
    fun det(): Double {
        val a = this.data[0][0]
        val b = this.data[0][1]
        val c = this.data[0][2]
        val a2 = this.data[1][0]
        val b2 = this.data[1][1]
        val c2 = this.data[1][2]
        val a3 = this.data[2][0]
        val b3 = this.data[2][1]
        return a * (b2 * this.data[2][2] - c2 * b3) - b * (a2 * this.data[2][2] - c2 * a3) + c * (a2 * b3 - b2 * a3)
    }

    companion object {
        fun random(m: Int, n: Int): Matrix {
            val matrix = Matrix(m, n)
            for (i in 0 until m) {
                for (j in 0 until n) {
                    matrix.data[i][j] = Math.random()
                }
            }
            return matrix
        }

        /**
         * Writes only the diagonal and relies on the zero-filled construction for the rest.
         */
        fun identity(n: Int): Matrix {
            val matrix = Matrix(n, n)
            for (i in 0 until n) {
                matrix.data[i][i] = 1.0
            }
            return matrix
        }
    }
}
