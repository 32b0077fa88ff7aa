/*
 * Stand-in for the Nitgen Hamster reader and its library DLLHamster_RW.dll, which these machines lack.
 * What lies on the reader is read at each call from the file that HAMSTER_LEITOR names: numbers
 * separated by blanks. 1 to 10 is a finger scanned; a number above 10 is an error code, returned as
 * the dedo of a single Digital. No finger to return gives NULL: the user cancelled.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int dedo;
    unsigned char template1[403];
    unsigned char template2[400];
} Digital;

static Digital *saida;

/* Adds the fingers on the reader after the n in saida, replacing those with their number.
   Returns the count, or -1 with the error code in saida[0]. saida holds at least one Digital. */
static int lerLeitor(int n) {
    const char *nome = getenv("HAMSTER_LEITOR");
    FILE *leitor = nome ? fopen(nome, "r") : NULL;
    int dedo, i, j;

    while (leitor && fscanf(leitor, "%d", &dedo) == 1) {
        if (dedo > 10) {
            saida[0].dedo = dedo;
            n = -1;
            break;
        }
        for (j = 0; j < n && saida[j].dedo != dedo; j++);
        if (j == n) {
            saida = realloc(saida, ++n * sizeof(Digital));
        }
        saida[j].dedo = dedo;
        for (i = 0; i < 403; i++) saida[j].template1[i] = (dedo * 16 + i) & 0xFF;
        for (i = 0; i < 400; i++) saida[j].template2[i] = (dedo * 16 + 3 * i) & 0xFF;
    }
    if (leitor) fclose(leitor);
    return n;
}

static Digital *resultado(int n, int *nret) {
    *nret = n < 0 ? 1 : n;
    return n == 0 ? NULL : saida;
}

Digital *capturarDigitaisSemCarga(int *nret) {
    saida = realloc(saida, sizeof(Digital));
    return resultado(lerLeitor(0), nret);
}

Digital *capturarDigitais(Digital *digitais, int ndedos, int *nret) {
    saida = realloc(saida, (ndedos + 1) * sizeof(Digital));
    memcpy(saida, digitais, ndedos * sizeof(Digital));
    return resultado(lerLeitor(ndedos), nret);
}
