// Software reset of a DPU, in the plain form of the stand-in assembler: one word per macro that the shell
// defines (last WRAM longword address, number of threads - 1, number of atomic bits).
__sw_reset:
LAST_WRAM_LWORD_ADDRESS
NUMBER_OF_THREADS_M1
NUMBER_OF_ATOMIC_BITS
