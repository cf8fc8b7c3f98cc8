int counter = 7;
int limit = 3;
void (*handler)(int) = work;
int offset = -5;

void work(int step) {
    int total = step * 2;
    counter += total;
}

int main() {
    int i = 0;
    work(i);
    return counter;
}
